// Stand-in for Koloda's swipe deck: a FrameLayout showing an adapter's cards, top card first, which can be
// dragged with a finger (inside a pager too) or swiped by the buttons' calls, and rewound. A card's position is its index in the adapter.
package com.yalantis.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Koloda extends FrameLayout {
    private static final int LEFT = 0, RIGHT = 1, UP = 2;

    private BaseAdapter adapter;
    private KolodaListener listener;
    // Items swiped away, in swipe order. The top card is the first adapter item not among them, so the
    // deck stays right when the adapter's list is reloaded, grows, or loses swiped items.
    private final List<Object> swiped = new ArrayList<>();
    private View top, below;
    private float downX, downY;
    private boolean dragging;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override public void onChanged() { dataChanged(); }
        @Override public void onInvalidated() { dataChanged(); }
    };

    public Koloda(Context context) { super(context); }

    public Koloda(Context context, AttributeSet attrs) { super(context, attrs); }

    public BaseAdapter getAdapter() { return adapter; }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        swiped.clear();
        top = below = null;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        refresh();
    }

    public void setKolodaListener(KolodaListener listener) { this.listener = listener; }

    public void onClickLeft() { swipe(LEFT, true); }

    public void onClickRight() { swipe(RIGHT, true); }

    public void onClickUp() { swipe(UP, true); }

    /** Brings the last swiped card back on top. */
    public void rewind() {
        if (swiped.isEmpty()) return;
        Object item = swiped.remove(swiped.size() - 1);
        below = top;
        top = null;
        refresh();
        int position = -1;
        for (int i = 0; i < adapter.getCount() && position < 0; i++) if (Objects.equals(adapter.getItem(i), item)) position = i;
        if (listener != null && position >= 0) listener.onCardRewound(position);
    }

    /** The first adapter index at or after from that was not swiped, or -1. */
    private int next(int from) {
        if (adapter == null) return -1;
        for (int i = from; i < adapter.getCount(); i++) if (!swiped.contains(adapter.getItem(i))) return i;
        return -1;
    }

    private void dataChanged() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
        swiped.retainAll(items);
        refresh();
        // As the library does, an emptied deck asks for more cards.
        if (next(0) < 0 && listener != null) listener.onEmptyDeck();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The library re-reads its adapter when first laid out (or resized), so an empty deck asks for cards then too.
        if (changed && adapter != null) dataChanged();
    }

    private void refresh() {
        removeAllViews();
        int first = next(0);
        if (first < 0) return;
        int second = next(first + 1);
        if (second >= 0) {
            below = adapter.getView(second, below, this);
            addView(below);
            settle(below);
        }
        top = adapter.getView(first, top, this);
        addView(top);
        settle(top);
    }

    private static void settle(View card) {
        card.setTranslationX(0);
        card.setTranslationY(0);
        card.setRotation(0);
    }

    private boolean swipe(int direction, boolean byClick) {
        int position = next(0);
        if (position < 0 || top == null) return false;
        if (listener != null) {
            boolean allowed = direction == LEFT ? listener.shouldSwipeLeft(position, top)
                    : direction == RIGHT ? listener.shouldSwipeRight(position, top) : listener.shouldSwipeUp(position, top);
            if (!allowed) return false;
        }
        swiped.add(adapter.getItem(position));
        // The swiped card's view is dropped (it may still show drag overlays); the card below moves up.
        top = below;
        below = null;
        refresh();
        if (listener != null) {
            if (direction == LEFT) { if (byClick) listener.onClickLeft(position); else listener.onCardSwipedLeft(position); }
            else if (direction == RIGHT) { if (byClick) listener.onClickRight(position); else listener.onCardSwipedRight(position); }
            else if (byClick) listener.onClickUp(position);
            else listener.onCardSwipedUp(position);
            if (next(0) < 0) listener.onEmptyDeck();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getRawX();
            downY = e.getRawY();
            dragging = false;
            // A touched card keeps the gesture, so a scrolling parent (such as a pager) does not take the drag.
            if (top != null && getParent() != null && e.getX() >= top.getLeft() && e.getX() < top.getRight()
                    && e.getY() >= top.getTop() && e.getY() < top.getBottom()) getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && moved(e);
    }

    private boolean moved(MotionEvent e) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return Math.abs(e.getRawX() - downX) > slop || Math.abs(e.getRawY() - downY) > slop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int position = next(0);
        if (position < 0 || top == null) return false;
        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
        float width = Math.max(getWidth(), 1), height = Math.max(getHeight(), 1);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !moved(e)) return true;
                dragging = true;
                top.setTranslationX(dx);
                top.setTranslationY(dy);
                top.setRotation(15 * dx / width);
                if (listener != null) listener.onCardDrag(position, top, dx / width, dy / height);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    if (listener != null) listener.onCardSingleTap(position);
                    return true;
                }
                boolean sideways = Math.abs(dx) >= Math.abs(dy);
                int direction = sideways && dx < -width / 3 ? LEFT : sideways && dx > width / 3 ? RIGHT
                        : !sideways && dy < -height / 3 ? UP : -1;
                if (direction >= 0 && swipe(direction, false)) return true;
                // fall through: the card goes back
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle(top);
                    if (listener != null) listener.onCardDrag(position, top, 0, 0);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}

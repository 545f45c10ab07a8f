// Stand-in for io.apptik.widget.MultiSlider as of its 1.3 API: the served 1.2 lacks the
// OnTrackingChangeListener that the settings screen calls. A slider with several thumbs on a scale
// (app:scaleMin, app:scaleMax, app:thumbNumber); dragging moves the nearest thumb.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public class Thumb {
        private int value;

        public int getValue() {
            return value;
        }

        public Thumb setValue(int newValue) {
            value = Math.max(min, Math.min(max, newValue));
            if (valueListener != null) valueListener.onValueChanged(MultiSlider.this, this, thumbs.indexOf(this), value);
            invalidate();
            return this;
        }
    }

    private final List<Thumb> thumbs = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 0;
    private int max = 100;
    private Thumb tracked;
    private OnThumbValueChangeListener valueListener;
    private OnTrackingChangeListener trackingListener;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        int count = 2;
        // Attributes are matched by bare name and read only as literal integers, so a resource
        // reference gives the default. The library resolves them through styled attributes.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("scaleMin".equals(name)) min = attrs.getAttributeIntValue(i, min);
            if ("scaleMax".equals(name)) max = attrs.getAttributeIntValue(i, max);
            if ("thumbNumber".equals(name)) count = attrs.getAttributeIntValue(i, count);
        }
        for (int i = 0; i < count; i++) {
            Thumb thumb = new Thumb();
            thumb.value = count == 1 ? min : min + (max - min) * i / (count - 1);
            thumbs.add(thumb);
        }
        setMinimumHeight((int) (32 * getResources().getDisplayMetrics().density));
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        valueListener = listener;
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        trackingListener = listener;
    }

    private int valueAt(float x) {
        float width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        return min + Math.round((x - getPaddingLeft()) / width * (max - min));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracked = thumbs.get(0);
                for (Thumb thumb : thumbs) {
                    if (Math.abs(thumb.value - value) < Math.abs(tracked.value - value)) tracked = thumb;
                }
                if (trackingListener != null) trackingListener.onStartTrackingTouch(this, tracked, tracked.value);
                tracked.setValue(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracked != null) tracked.setValue(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracked != null) {
                    tracked.setValue(value);
                    if (trackingListener != null) trackingListener.onStopTrackingTouch(this, tracked, tracked.value);
                    tracked = null;
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), width = getWidth() - left - getPaddingRight(), y = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(y / 4);
        canvas.drawLine(left, y, left + width, y, paint);
        // The track and thumbs are plain shapes in fixed colours, unlike the library, which draws
        // styleable track and thumb drawables.
        paint.setColor(Color.rgb(0x5E, 0x35, 0xB1));
        for (Thumb thumb : thumbs) {
            canvas.drawCircle(left + width * (thumb.value - min) / Math.max(1, max - min), y, y / 2, paint);
        }
    }
}

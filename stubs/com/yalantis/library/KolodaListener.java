// Stand-in for Koloda's KolodaListener: the deck's callbacks; every one has a default, so a listener overrides only what it needs.
package com.yalantis.library;

import android.view.View;

public interface KolodaListener {
    /** progress and verticalProgress are the top card's offset as a fraction of the deck's width and height. */
    default void onCardDrag(int position, View cardView, float progress, float verticalProgress) {}
    default void onCardSingleTap(int position) {}
    default boolean shouldSwipeLeft(int position, View cardView) { return true; }
    default boolean shouldSwipeRight(int position, View cardView) { return true; }
    default boolean shouldSwipeUp(int position, View cardView) { return true; }
    /** Swipes made by dragging the card. */
    default void onCardSwipedLeft(int position) {}
    default void onCardSwipedRight(int position) {}
    default void onCardSwipedUp(int position) {}
    /** Swipes made through the deck's onClickLeft/Right/Up (buttons). */
    default void onClickLeft(int position) {}
    default void onClickRight(int position) {}
    default void onClickUp(int position) {}
    default void onCardRewound(int position) {}
    default void onEmptyDeck() {}
}

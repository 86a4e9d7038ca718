package com.bravano.vvportal.customview.commontitlebar;

/**
 * Receives the SuperTitleBar's button clicks. Each host handles only the buttons its bar shows,
 * so every method defaults to ignoring the click.
 */
public interface TitleClickListener {

    /** The return (back) button. */
    default void onBackClick() {
    }

    default void onSwitchClick() {
    }

    default void onShareClick() {
    }

    default void onScanClick() {
    }

    default void onMsgClick() {
    }

    default void onBookSetMenuClick() {
    }

    /** The search icon or the search hint box. */
    default void onSearchClick() {
    }

    default void onSecondChannelClick() {
    }
}

/*
 * Callbacks marking the start and the end of a wheel scroll.
 */
package com.oblato.utils.PickerViewWheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}

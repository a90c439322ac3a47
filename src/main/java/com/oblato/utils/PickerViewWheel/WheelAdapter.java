/*
 * Supplies a wheel's item strings, their count and maximum length.
 */
package com.oblato.utils.PickerViewWheel;

public interface WheelAdapter {

    String getItem(int index);

    int getItemsCount();

    int getMaximumLength();
}

/*
 * Callback that receives the wheel with its previous and new values.
 */
package com.oblato.utils.PickerViewWheel;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

package com.oblato.utils.PickerViewWheel;

import android.content.Context;
import android.view.View;

/**
 * The wheel that OnWheelChangedListener and OnWheelScrollListener name. No screen places one.
 */
public class WheelView extends View {
    public WheelView(Context context) {
        super(context);
    }
}

package de.torteria.app;

import android.graphics.drawable.ColorDrawable;

/**
 * Plain colour drawable for the action bar background; it fills its bounds with one ARGB colour.
 */
public class IcsColorDrawable extends ColorDrawable {

    public IcsColorDrawable(int color) {
        super(color);
    }
}

// Stand-in for com.flask.floatingactionmenu.FloatingActionButton: a button of a FloatingActionMenu. No custom
// attributes; without an android:background it is a circle in the theme's accent colour around its icon.
package com.flask.floatingactionmenu;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getBackground() == null) {
            TypedValue accent = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(accent.data);
            setBackground(circle);
            setScaleType(ScaleType.CENTER);
            float density = getResources().getDisplayMetrics().density;
            int padding = Math.round(16 * density);
            setPadding(padding, padding, padding, padding);
            setElevation(6 * density);
        }
    }
}

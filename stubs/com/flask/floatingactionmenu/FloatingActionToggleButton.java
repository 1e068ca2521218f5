// Stand-in for com.flask.floatingactionmenu.FloatingActionToggleButton: the last button of a FloatingActionMenu;
// toggling it opens or closes the menu.
package com.flask.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingActionToggleButton extends FloatingActionButton {
    private boolean mToggleOn;

    public FloatingActionToggleButton(Context context) {
        super(context);
    }

    public FloatingActionToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isToggleOn() {
        return mToggleOn;
    }

    /** Flips the state and opens (on) or closes (off) the menu it sits in. */
    public void toggle() {
        mToggleOn = !mToggleOn;
        if (getParent() instanceof FloatingActionMenu)
            ((FloatingActionMenu) getParent()).showButtons(mToggleOn);
    }
}

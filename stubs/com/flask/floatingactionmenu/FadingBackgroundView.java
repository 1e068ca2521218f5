// Stand-in for com.flask.floatingactionmenu.FadingBackgroundView: the backdrop of a FloatingActionMenu. The menu fades
// it in (alpha 0 to 1) when it opens and out (1 to 0) when it closes; a click on it closes the menu.
package com.flask.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FadingBackgroundView extends View {

    public FadingBackgroundView(Context context) {
        super(context);
        setBackgroundColor(0x99000000);
    }

    public FadingBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x99000000);
    }

    public FadingBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(0x99000000);
    }
}

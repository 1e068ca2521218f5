/*
 * Gives a fading background a tint that follows the app theme and ties its visibility to its
 * alpha. The constructors keep the context for the theme lookup in onFinishInflate, setAlpha hides
 * or shows the view on every change, and onTouchEvent refuses touches while the view is fully
 * transparent.
 */
package de.torteria.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.floatingactionmenu.FadingBackgroundView;

public class MyFadingBackgroundView extends FadingBackgroundView {

    private Context context;

    @Override
    protected void onFinishInflate() {

        int color;

        // Dark, AMOLED and blue themes get black at alpha 0xcc; every other theme gets white at
        // alpha 0xDD.
        if ( ThemeSetter.getTheme(context) == ThemeSetter.Theme.DARK
        || ThemeSetter.getTheme(context) == ThemeSetter.Theme.AMOLED
        || ThemeSetter.getTheme(context) == ThemeSetter.Theme.BLUE
        )
            color = 0xcc000000;
        else
            color = 0xDDffffff;

        super.onFinishInflate();
        setBackgroundColor(color);
    }

    public MyFadingBackgroundView(Context context) {
        super(context);
        this.context = context;
    }

    public MyFadingBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyFadingBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override public void setAlpha(float alpha)
    {
        super.setAlpha(alpha);

        // Only an alpha of exactly 0 hides the view; any positive alpha during a fade keeps it
        // visible and clickable.
        if (alpha==0) { // view gone
            setVisibility(View.GONE);
            setClickable(false);
        } else {  // view shown
            setVisibility(View.VISIBLE);
            setClickable(true);
        }
    }

    @Override
    public float getAlpha() {
        return super.getAlpha();
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // The non-short-circuit & still hands every event to the superclass, but the event is
        // reported as unhandled while alpha is 0.
        boolean result = getAlpha() != 0;
        return result & super.onTouchEvent(ev);
    }
}

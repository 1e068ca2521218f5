// Stand-in for com.flask.floatingactionmenu.FloatingActionMenu: a column of FloatingActionButtons whose last child,
// the FloatingActionToggleButton, opens and closes it. Closed, only the toggle shows.
package com.flask.floatingactionmenu;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingActionMenu extends LinearLayout {
    private OnFloatingActionMenuSelectedListener mListener;
    private FadingBackgroundView mFadingBackgroundView;
    private FloatingActionToggleButton mToggle;

    public FloatingActionMenu(Context context) {
        super(context);
        init();
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // 16 dp between the buttons shown.
        GradientDrawable gap = new GradientDrawable();
        gap.setSize(0, Math.round(16 * getResources().getDisplayMetrics().density));
        setDividerDrawable(gap);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof FloatingActionButton))
                continue;
            final FloatingActionButton fab = (FloatingActionButton) getChildAt(i);
            if (fab instanceof FloatingActionToggleButton)
                mToggle = (FloatingActionToggleButton) fab;
            fab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle flips first, so the listener sees its new state.
                    if (fab == mToggle)
                        mToggle.toggle();
                    if (mListener != null)
                        mListener.onFloatingActionMenuSelected(fab);
                }
            });
        }
        showButtons(false);
    }

    public void setOnFloatingActionMenuSelectedListener(OnFloatingActionMenuSelectedListener listener) {
        mListener = listener;
    }

    public void setFadingBackgroundView(FadingBackgroundView view) {
        mFadingBackgroundView = view;
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mToggle != null && mToggle.isToggleOn())
                    mToggle.toggle();
            }
        });
        view.setAlpha(mToggle != null && mToggle.isToggleOn() ? 1 : 0);
    }

    /** Shows (open) or hides (closed) the buttons other than the toggle and fades the backdrop. */
    void showButtons(boolean open) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mToggle)
                continue;
            child.setVisibility(open ? VISIBLE : GONE);
            child.setClickable(open);
        }
        if (mFadingBackgroundView != null)
            ObjectAnimator.ofFloat(mFadingBackgroundView, View.ALPHA, open ? 0 : 1, open ? 1 : 0)
                    .setDuration(200).start();
    }
}

// Stand-in for com.amulyakhare.textdrawable.TextDrawable: a round shape of one colour with a short text centred on it.
// No intrinsic size (-1), so it fills the view it is set on.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {
    private final String mText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The library's builder also offers rectangle shapes and a config step; this stub's builder
     * has only buildRound.
     */
    public interface IShapeBuilder {
        TextDrawable buildRound(String text, int color);
    }

    public static IShapeBuilder builder() {
        return new IShapeBuilder() {
            @Override
            public TextDrawable buildRound(String text, int color) {
                return new TextDrawable(text, color);
            }
        };
    }

    private TextDrawable(String text, int color) {
        super(new OvalShape());
        mText = text;
        getPaint().setColor(color);
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float baseline = r.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, r.exactCenterX(), baseline, mTextPaint);
    }
}

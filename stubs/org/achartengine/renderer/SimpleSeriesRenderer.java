// Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer: the settings of one series or pie slice.
package org.achartengine.renderer;

import android.graphics.Color;

import java.text.NumberFormat;

public class SimpleSeriesRenderer {
    private int mColor = Color.BLUE;
    private boolean mDisplayBoundingPoints = true;
    private NumberFormat mChartValuesFormat;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /**
     * This value is never read here. AChartEngine uses it to decide whether to draw the points
     * just outside the visible range.
     */
    public void setDisplayBoundingPoints(boolean display) {
        mDisplayBoundingPoints = display;
    }

    public NumberFormat getChartValuesFormat() {
        return mChartValuesFormat;
    }

    public void setChartValuesFormat(NumberFormat format) {
        mChartValuesFormat = format;
    }
}

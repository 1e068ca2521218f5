// Stand-in for AChartEngine's org.achartengine.chart.AbstractChart: a chart that a GraphicalView draws at draw time.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class AbstractChart {

    /** Draws the chart over the whole width x height of the canvas. */
    public abstract void draw(Canvas canvas, int width, int height, Paint paint);
}

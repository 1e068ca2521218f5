// Stand-in for AChartEngine's org.achartengine.GraphicalView: a View that draws its chart at draw time. No zoom or pan.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

public class GraphicalView extends View {
    private final AbstractChart mChart;
    private final Paint mPaint = new Paint();

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        mChart = chart;
    }

    /** The chart drawn, which holds the dataset and the renderer. */
    public AbstractChart getChart() {
        return mChart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mChart.draw(canvas, getWidth(), getHeight(), mPaint);
    }
}

// Stand-in for AChartEngine's org.achartengine.chart.PieChart: draws the values of a CategorySeries as pie slices,
// slice i in the colour of series renderer i, clockwise from the renderer's start angle. No labels, no legend.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class PieChart extends AbstractChart {
    private final CategorySeries mDataset;
    private final DefaultRenderer mRenderer;

    public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public CategorySeries getDataset() {
        return mDataset;
    }

    public DefaultRenderer getRenderer() {
        return mRenderer;
    }

    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        // The reports refill the series and renderers on worker threads, so they are copied
        // under their locks first.
        double[] values;
        int[] colors;
        synchronized (mDataset) {
            synchronized (mRenderer) {
                int count = Math.min(mDataset.getItemCount(), mRenderer.getSeriesRendererCount());
                values = new double[count];
                colors = new int[count];
                for (int i = 0; i < count; i++) {
                    values[i] = mDataset.getValue(i);
                    colors[i] = mRenderer.getSeriesRendererAt(i).getColor();
                }
            }
        }
        double sum = 0;
        for (double value : values)
            sum += value;
        // An empty series or a zero sum draws nothing.
        if (sum <= 0)
            return;

        int[] margins = mRenderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float right = width - margins[3];
        float bottom = height - margins[2];
        float radius = Math.min(right - left, bottom - top) * 0.45f;
        if (radius <= 0)
            return;
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.FILL);
        float angle = mRenderer.getStartAngle();
        for (int i = 0; i < values.length; i++) {
            // Positive sweeps run clockwise on the canvas.
            float sweep = (float) (360 * values[i] / sum);
            paint.setColor(colors[i]);
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
    }
}

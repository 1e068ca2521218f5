// Stand-in for AChartEngine's org.achartengine.chart.BarChart: for each x the series' bars stand side by side,
// centred on x, in their series renderers' colours.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BarChart extends XYChart {

    public enum Type {
        DEFAULT
    }

    private final Type mType;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, int count) {
        if (count == 0)
            return;
        // A bar width set on the renderer is used as is; otherwise the bars of one x share the
        // x unit, less the bar spacing.
        float barWidth = mRenderer.getBarWidth() > 0 ? mRenderer.getBarWidth()
                : (float) (getXUnit() / (count * (1 + mRenderer.getBarSpacing())));
        float base = getBaseY();
        for (int s = 0; s < count; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer renderer = (XYSeriesRenderer) mRenderer.getSeriesRendererAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                float left = toX(series.getX(i)) - count * barWidth / 2 + s * barWidth;
                float top = toY(series.getY(i));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(renderer.getColor());
                canvas.drawRect(left, Math.min(top, base), left + barWidth, Math.max(top, base), paint);
                drawChartValue(canvas, paint, renderer, series.getY(i), left + barWidth / 2, Math.min(top, base));
            }
        }
    }
}

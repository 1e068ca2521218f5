// Stand-in for AChartEngine's org.achartengine.chart.LineChart: one polyline per series with point markers of its
// series renderer's PointStyle.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends XYChart {

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, int count) {
        float size = mRenderer.getPointSize();
        for (int s = 0; s < count; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer renderer = (XYSeriesRenderer) mRenderer.getSeriesRendererAt(s);
            Path line = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                if (i == 0)
                    line.moveTo(toX(series.getX(i)), toY(series.getY(i)));
                else
                    line.lineTo(toX(series.getX(i)), toY(series.getY(i)));
            }
            // Only the line is stroked. AChartEngine's LineChart can also fill the area beside the
            // line from the series renderer's fill settings, and this stub never does.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(renderer.getLineWidth());
            paint.setColor(renderer.getColor());
            canvas.drawPath(line, paint);

            for (int i = 0; i < series.getItemCount(); i++) {
                float x = toX(series.getX(i));
                float y = toY(series.getY(i));
                if (renderer.getPointStyle() != null) {
                    paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setColor(renderer.getColor());
                    drawPoint(canvas, paint, renderer.getPointStyle(), x, y, size);
                }
                drawChartValue(canvas, paint, renderer, series.getY(i), x, y - size);
            }
        }
    }

    private static void drawPoint(Canvas canvas, Paint paint, PointStyle style, float x, float y, float size) {
        Path path = new Path();
        switch (style) {
            case CIRCLE:
                canvas.drawCircle(x, y, size, paint);
                return;
            case SQUARE:
                canvas.drawRect(x - size, y - size, x + size, y + size, paint);
                return;
            case TRIANGLE:
                path.moveTo(x, y - size);
                path.lineTo(x - size, y + size);
                path.lineTo(x + size, y + size);
                break;
            case DIAMOND:
                path.moveTo(x, y - size);
                path.lineTo(x - size, y);
                path.lineTo(x, y + size);
                path.lineTo(x + size, y);
                break;
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}

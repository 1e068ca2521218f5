// Stand-in for AChartEngine's org.achartengine.chart.XYChart: the frame of a bar or line chart (background, margins,
// grid, y labels, the x text labels, axes); the subclasses draw the series into it.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public abstract class XYChart extends AbstractChart {
    protected final XYMultipleSeriesDataset mDataset;
    protected final XYMultipleSeriesRenderer mRenderer;

    // The chart area and the value ranges of the current draw.
    private float mLeft, mTop, mRight, mBottom;
    private double mXMin, mXMax, mYMin, mYMax;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** Draws the series of the dataset, each with its series renderer, into the chart area. */
    protected abstract void drawSeries(Canvas canvas, Paint paint, int count);

    /**
     * Draws no chart title, axis titles or legend, and no numeric x labels. AChartEngine's XYChart
     * draws all of these from the renderer's settings. Here the x axis shows only the renderer's x
     * text labels.
     */
    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        int[] margins = mRenderer.getMargins();
        mLeft = margins[1];
        mTop = margins[0];
        mRight = width - margins[3];
        mBottom = height - margins[2];
        if (mRight <= mLeft || mBottom <= mTop)
            return;
        // One x range and one y range serve every series. AChartEngine keeps a range for each
        // scale of the renderer, and this stub does not.
        computeRanges();

        paint.setStyle(Paint.Style.FILL);
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(0, 0, width, height, paint);
        }
        paint.setColor(mRenderer.getMarginsColor());
        canvas.drawRect(0, 0, width, mTop, paint);
        canvas.drawRect(0, mBottom, width, height, paint);
        canvas.drawRect(0, mTop, mLeft, mBottom, paint);
        canvas.drawRect(mRight, mTop, width, mBottom, paint);

        int axesColor = mRenderer.getAxesColor();
        int gridColor = Color.argb(64, Color.red(axesColor), Color.green(axesColor), Color.blue(axesColor));
        paint.setStrokeWidth(1);
        paint.setTextSize(mRenderer.getLabelsTextSize());

        // About getYLabels() labels on round steps between the y minimum and maximum.
        int yLabels = mRenderer.getYLabels();
        if (yLabels > 0) {
            double step = niceStep((mYMax - mYMin) / yLabels);
            NumberFormat format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(step >= 1 ? 0 : 2);
            paint.setTextAlign(mRenderer.getYLabelsAlign());
            for (long k = (long) Math.ceil(mYMin / step); k * step <= mYMax + step / 1000; k++) {
                float y = toY(k * step);
                if (mRenderer.isShowGrid()) {
                    paint.setColor(gridColor);
                    canvas.drawLine(mLeft, y, mRight, y, paint);
                }
                paint.setColor(mRenderer.getYLabelsColor());
                canvas.drawText(format.format(k * step), mLeft - mRenderer.getYLabelsPadding(),
                        y + paint.getTextSize() / 3, paint);
            }
        }

        paint.setTextAlign(mRenderer.getXLabelsAlign());
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            if (label.getKey() < mXMin || label.getKey() > mXMax)
                continue;
            float x = toX(label.getKey());
            if (mRenderer.isShowGrid()) {
                paint.setColor(gridColor);
                canvas.drawLine(x, mTop, x, mBottom, paint);
            }
            paint.setColor(mRenderer.getXLabelsColor());
            canvas.drawText(label.getValue(), x,
                    mBottom + mRenderer.getXLabelsPadding() + paint.getTextSize(), paint);
        }

        paint.setColor(axesColor);
        canvas.drawLine(mLeft, mBottom, mRight, mBottom, paint);
        canvas.drawLine(mLeft, mTop, mLeft, mBottom, paint);

        // Series i is drawn with series renderer i.
        drawSeries(canvas, paint, Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount()));
    }

    /** The renderer's axis limits; a limit not set is taken from the data. */
    private void computeRanges() {
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                xMin = Math.min(xMin, series.getX(i));
                xMax = Math.max(xMax, series.getX(i));
                yMin = Math.min(yMin, series.getY(i));
                yMax = Math.max(yMax, series.getY(i));
            }
        }
        mXMin = limit(mRenderer.getXAxisMin(), xMin);
        mXMax = limit(mRenderer.getXAxisMax(), xMax);
        mYMin = limit(mRenderer.getYAxisMin(), yMin);
        mYMax = limit(mRenderer.getYAxisMax(), yMax);
        if (!(mXMax > mXMin))
            mXMax = mXMin + 1;
        if (!(mYMax > mYMin))
            mYMax = mYMin + 1;
    }

    private static double limit(double set, double fromData) {
        if (!Double.isNaN(set))
            return set;
        return fromData == Double.MAX_VALUE || fromData == -Double.MAX_VALUE ? 0 : fromData;
    }

    /** The 1, 2 or 5 times a power of ten nearest to raw. */
    private static double niceStep(double raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        return (f < 1.5 ? 1 : f < 3 ? 2 : f < 7 ? 5 : 10) * magnitude;
    }

    protected float toX(double x) {
        return (float) (mLeft + (x - mXMin) * (mRight - mLeft) / (mXMax - mXMin));
    }

    protected float toY(double y) {
        return (float) (mBottom - (y - mYMin) * (mBottom - mTop) / (mYMax - mYMin));
    }

    /** Pixels per x unit. */
    protected float getXUnit() {
        return (float) ((mRight - mLeft) / (mXMax - mXMin));
    }

    /** The y of value 0, kept inside the chart area. */
    protected float getBaseY() {
        return toY(Math.max(mYMin, Math.min(0, mYMax)));
    }

    /** Draws a value above (x, y) when the series renderer displays chart values. */
    protected void drawChartValue(Canvas canvas, Paint paint, XYSeriesRenderer renderer, double value, float x, float y) {
        if (!renderer.isDisplayChartValues())
            return;
        NumberFormat format = renderer.getChartValuesFormat();
        if (format == null)
            format = NumberFormat.getNumberInstance();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getColor());
        paint.setTextSize(renderer.getChartValuesTextSize());
        paint.setTextAlign(renderer.getChartValuesTextAlign());
        canvas.drawText(format.format(value), x, y - renderer.getChartValuesTextSize() / 2, paint);
    }
}

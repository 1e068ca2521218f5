// Stand-in for AChartEngine's org.achartengine.renderer.DefaultRenderer: the chart settings and the series renderers.
// Zoom, pan, legend and title settings are stored and not drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private String mChartTitle = "";
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private int mAxesColor = Color.LTGRAY;
    private int mLabelsColor = Color.LTGRAY;
    private int mBackgroundColor = Color.TRANSPARENT;
    private boolean mApplyBackgroundColor;
    private boolean mShowLegend = true;
    private boolean mShowLabels = true;
    private boolean mShowGrid;
    private boolean mFitLegend;
    private int[] mMargins = new int[] { 20, 30, 10, 20 };
    private boolean mZoomButtonsVisible;
    private boolean mPanEnabled = true;
    private boolean mZoomEnabled = true;
    private float mStartAngle;

    // Series renderer i draws series i. Pie renderers are replaced on worker threads while the
    // chart may draw, so the list is read and written under the renderer's lock.
    public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public synchronized void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.remove(renderer);
    }

    public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public synchronized int getSeriesRendererCount() {
        return mRenderers.size();
    }

    /**
     * Unlike AChartEngine's renderer, this one has no getChartTitle, so the title is never read
     * back.
     */
    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    /**
     * Unlike AChartEngine, this stub has no getLegendTextSize.
     */
    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    /**
     * Unlike AChartEngine, this stub has no isShowLegend or isShowLabels, so both flags are only
     * written.
     */
    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public void setShowLabels(boolean show) {
        mShowLabels = show;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public void setFitLegend(boolean fit) {
        mFitLegend = fit;
    }

    /** Margins in px: top, left, bottom, right. */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    /**
     * AChartEngine also offers isZoomButtonsVisible, isPanEnabled and isZoomEnabled, but this stub
     * has none of them.
     */
    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    /** Canvas degrees: 0 is 3 o'clock, 270 is 12 o'clock. */
    public float getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(float angle) {
        mStartAngle = angle;
    }
}

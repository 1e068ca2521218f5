// Stand-in for AChartEngine's org.achartengine.chart.PointStyle: the point marker shapes of a line chart.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE, DIAMOND, TRIANGLE, SQUARE
}

package de.torteria.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FragmentInfoBase extends Fragment{

	protected int mCurrentScrollY = 50000;

	protected int mLegendFontSize = 40;

    protected DateHelper 		mDateHelper;

	protected int COLOR_INCOME;
	protected int COLOR_EXPENSE;



    /**
     * This pairs a dataset with its renderer. The series and series renderers at the same index
     * belong together.
     */
    public class LineData {
		public XYMultipleSeriesRenderer renderer;
		public XYMultipleSeriesDataset dataset ;
	}

	public enum LineChartType{
		EXPENSE,
		INCOME,
		SUM
	};

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
		super.onViewCreated(view, savedInstanceState);
		// The chart builders read these colours, so they must run after this point. Before it,
		// both colours are still 0.
		COLOR_INCOME= Util.getColorIncome(getActivity());
		COLOR_EXPENSE= Util.getColorExpense(getActivity());

    }

	public DateHelper getDateHelper() {
		return mDateHelper;
	}
    public  void setupRenderer  (	org.achartengine.renderer.DefaultRenderer renderer,
			org.achartengine.model.CategorySeries dataset )
	{
		dataset.clear();
		//remove all series
		for (int i=renderer.getSeriesRendererCount()-1;i>=0;i--)
			renderer.removeSeriesRenderer(renderer.getSeriesRendererAt(i));

		// suppress the legend and the labels
		renderer.setShowLegend(false);
		renderer.setShowLabels(false);
		renderer.setMargins(new int[] { 0, 0, 0, 0 }) ;
		renderer.setZoomButtonsVisible(false) ;
		renderer.setPanEnabled(false);
		renderer.setZoomEnabled(false);
		// A start angle of 270 degrees puts the first slice at the top.
		renderer.setStartAngle(270);
	}

	private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE };;

	/**
	 * Builds an XY multiple series renderer.
	 *
	 * @param colors
	 *            the series rendering colors
	 * @param styles
	 *            the series point styles
	 * @return the XY multiple series renderers
	 */
	protected XYMultipleSeriesRenderer buildRenderer(Integer[] colors, PointStyle[] styles, boolean isBarChart) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		setRenderer(renderer, colors, styles, isBarChart);
		return renderer;
	}

	/**
	 * Applies the settings to an XY multiple series renderer.
	 *
	 * @param renderer the render to set the properties to
	 * @param colors the series rendering colors
	 * @param styles the series point styles
	 * @param isBarChart true if settings for a bar chart should be used, otherwise false
	 */
	protected void setRenderer(XYMultipleSeriesRenderer renderer, Integer[] colors, PointStyle[] styles, boolean isBarChart) {

		// Integer division happens before the rounding, so 40 gives 20 here and 40 / 3 gives 13
		// for the bar value labels.
		renderer.setLabelsTextSize(Math.round(mLegendFontSize / 2));
		renderer.setLegendTextSize(Math.round(mLegendFontSize / 2));

		renderer.setPointSize(5f);

		renderer.setFitLegend(false);

		renderer.setXLabelsPadding(10);
		renderer.setYLabelsPadding(10);

		// Zero numeric x labels, so only the text labels added with addXTextLabel are shown.
		renderer.setXLabels(0);
		renderer.setYLabels(10);
		renderer.setShowGrid(true);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);


		renderer.setZoomButtonsVisible(false);
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false,  false);
		// The margins are top, left, bottom, right. The left margin is doubled to make room for
		// the y labels, so 40 gives {40, 80, 40, 40}.
		renderer.setMargins(new int[] { mLegendFontSize, mLegendFontSize * 2, mLegendFontSize, mLegendFontSize });

		if (isBarChart) {
			renderer.setBarSpacing(0.1);

			renderer.setPanLimits(new double[] { -1, 12, 0, 12 });
		}

		int length = colors.length;

		// Renderer i styles dataset series i, so colors and styles must follow the series order.
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();

			if (isBarChart) {
				r.setDisplayBoundingPoints(false);
				r.setDisplayChartValues(true);
				r.setChartValuesTextAlign(Paint.Align.RIGHT);
				r.setChartValuesFormat(NumberFormat.getIntegerInstance());
				r.setChartValuesTextSize(Math.round(mLegendFontSize / 3));
			}
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
	}

	public void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles, List<double[]> xValues,
							List<double[]> yValues, int scale) {
		// An empty x or y list, or null titles, adds nothing. Otherwise both lists need at least
		// titles.length entries, and each y array must be at least as long as its x array.
		if (xValues.size() == 0)
			return;

		if (yValues.size() == 0)
			return;

		if (titles == null)
			return;

		int length = titles.length;

		for (int i = 0; i < length; i++) {
			XYSeries series = new XYSeries(titles[i], scale);
			double[] xV = xValues.get(i);
			double[] yV = yValues.get(i);

			int seriesLength = xV.length;

			for (int k = 0; k < seriesLength; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
	}

	/**
	 * Builds an XY multiple series dataset using the provided values.
	 *
	 * @param titles the series titles
	 * @param xValues the x values
	 * @param yValues the y values
	 * @return the XY multiple series dataset
	 */
	protected XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Every series goes on y-scale 0.
		addXYSeries(dataset, titles, xValues, yValues, 0);
		return dataset;
	}

	/**
	 * Builds a bar chart comparing income and expense.
	 *
	 * @param context the context used for resources and theme
	 * @param income the income value
	 * @param expense the expense value
	 * @return the chart data, or null on error
	 */
	  public LineData createIncomeExpenseBarChart(Context context, double income, double expense)
	  {
		try {
			Resources resources = context.getResources();
			// 18 dp, for example 36 px at density 2.0, which gives 18 px axis labels.
			int fontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, resources.getDisplayMetrics()));
			final float BAR_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, resources.getDisplayMetrics());

			double[] expenses = new double[] {  expense };
			double[] incomes = new double[] {  income };


			// Creating a  series for incomes
			XYSeries incomeSeries = new XYSeries("Income");

			// Creating a  series for expenses
			XYSeries expenseSeries = new XYSeries("Expense");

			// Adding values to both series
			for (int i = 0; i < 1; i++) {
				incomeSeries.add(i,  incomes[i]);
				expenseSeries.add(i, expenses[i]);
			}

			// Creating a dataset to hold each series
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			// Adding income series to the dataset
			dataset.addSeries(incomeSeries);

			// Adding expense series to the dataset
			dataset.addSeries(expenseSeries);

			XYSeriesRenderer incomeRenderer = new XYSeriesRenderer();
			incomeRenderer.setColor(COLOR_INCOME);
			incomeRenderer.setFillPoints(true);
			incomeRenderer.setLineWidth(3);
			incomeRenderer.setDisplayChartValues(false);
			incomeRenderer.setChartValuesTextSize(Math.round(fontSize / 2));

			XYSeriesRenderer expenseRenderer = new XYSeriesRenderer();
			expenseRenderer.setColor(COLOR_EXPENSE);
			expenseRenderer.setFillPoints(true);
			expenseRenderer.setLineWidth(3);
			expenseRenderer.setDisplayChartValues(false);
			expenseRenderer.setChartValuesTextSize(Math.round(fontSize / 2));

			// Creating a XYMultipleSeriesRenderer to customize the whole chart
			XYMultipleSeriesRenderer mMultiRenderer = new XYMultipleSeriesRenderer();
			mMultiRenderer.setXLabels(0);
			mMultiRenderer.setChartTitle("");
			mMultiRenderer.setXTitle("");
			mMultiRenderer.setYTitle("");
			mMultiRenderer.setZoomButtonsVisible(false);

			mMultiRenderer.setLabelsTextSize(Math.round(fontSize/ 2)); //fontsize for axis
			mMultiRenderer.setLegendTextSize(fontSize); //Fontsize for "expense" and "income"
			mMultiRenderer.setXLabelsPadding(10);
			mMultiRenderer.setYLabelsPadding(10);
			mMultiRenderer.setXLabels(0);
			mMultiRenderer.setYLabels(10);
			mMultiRenderer.setShowGrid(true);
			mMultiRenderer.setXLabelsAlign(Paint.Align.CENTER);
			mMultiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			mMultiRenderer.setZoomButtonsVisible(false);
			mMultiRenderer.setPanEnabled(false, false);
			mMultiRenderer.setZoomEnabled(false,  false);

			mMultiRenderer.setApplyBackgroundColor(true);
			mMultiRenderer.setBarWidth(BAR_WIDTH);
			mMultiRenderer.setBackgroundColor(Color.TRANSPARENT);
			mMultiRenderer.setMarginsColor(context.getResources().getColor(R.color.transparent_background));
			mMultiRenderer.setYAxisMin(0);
			mMultiRenderer.setYAxisMax(Math.max(income, expense));
			// An x range of -1 to 1 centres the single x = 0 bar pair.
			mMultiRenderer.setXAxisMin(-1);
			mMultiRenderer.setXAxisMax(1);

			boolean is_default=ThemeSetter.getTheme(context) == ThemeSetter.Theme.DEFAULT;
			int color=is_default?Color.DKGRAY:Color.LTGRAY;

			mMultiRenderer.setAxesColor(color);
			mMultiRenderer.setXLabelsColor(color);
			mMultiRenderer.setYLabelsColor(0,color);

			mMultiRenderer.setBarSpacing(0.5);

			mMultiRenderer.setMargins(new int[]{fontSize, fontSize * 2, fontSize, fontSize});

			// Adding incomeRenderer and expenseRenderer to multipleRenderer
			mMultiRenderer.addSeriesRenderer(incomeRenderer);
			mMultiRenderer.addSeriesRenderer(expenseRenderer);

			mMultiRenderer.setShowLegend(false);

			LineData retValue = new LineData();
			retValue.renderer = mMultiRenderer;
			retValue.dataset = dataset;
			return retValue;
		}
		catch (Exception ex)
		{
			// Any failure returns null, so callers must handle a missing chart.
			return null;
		}
	  }
	  public LineData createLineChart(Context context, MyDataSource dataSource, LineChartType chartType) {

        try {
			DateHelper dh = new DateHelper(context);

			ArrayList<Category> categories = dataSource.getAllCategories(dh.getFirstOfMonthWithoutOffset());


			ArrayList<String> titles = new ArrayList<String>();
			ArrayList<double[]> x = new ArrayList<double[]>();
			ArrayList<double[]> y = new ArrayList<double[]>();
			ArrayList<String[]> monthName = new ArrayList<String[]>();

			double maxValue = 0;
			int i = 0;

			double sumExpense[] = new double[12];
			double sumIncome[] = new double[12];

			ArrayList<Integer> colors = new ArrayList<Integer>();
			for (Category category : categories) {

				if (chartType == LineChartType.EXPENSE && category.getIsExpense() == 0)
					continue;

				if (chartType == LineChartType.INCOME && category.getIsExpense() == 1)
					continue;

				colors.add((int) category.getColor());

				i++;
				titles.add(category.getCategory() + " ");
				double[] t_value = new double[12];
				double[] t_x = new double[12];
				String[] t_monthName = new String[12];

				// mDateHelper is never assigned in this class, so it must be set before this runs.
				// Stepping back 11 months makes k = 0 eleven months ago and k = 11 the current
				// month.
				dh.setFirstOfCurrentMonth(mDateHelper.getFirstOfMonthWithoutOffset());
				dh.addMonth(-11);

				for (int k = 0; k < 12; ++k) {
					t_value[k] = dataSource.getSumForCategory(category.getUuid(), dh);
					maxValue = Math.max(t_value[k], maxValue);
					t_x[k] = k;
					t_monthName[k] = dh.getShortMonthYearString();

					if (chartType == LineChartType.SUM) {
						double sum = dataSource.getSumForCategory(category.getUuid(), dh);
						if (category.getIsExpense() == 1) {
							sumExpense[k] = sumExpense[k] + sum;
							maxValue = Math.max(sumExpense[k], maxValue);

						} else {
							sumIncome[k] = sumIncome[k] + sum;
							maxValue = Math.max(sumIncome[k], maxValue);
						}
					}
					dh.addMonth(1);
				}

				y.add(t_value);
				x.add(t_x);
				monthName.add(t_monthName);
			}

			// In SUM mode the per-category series are dropped and replaced by exactly two series,
			// income first and expense second, so titles, y and colors stay in the same order.
			if (chartType == LineChartType.SUM) {
				y.clear();
				titles.clear();

				titles.add(getResources().getString(R.string.inc)+" ");
				titles.add(getResources().getString(R.string.exp)+" ");

				y.add(sumIncome);
				y.add(sumExpense);

				colors.clear();
				colors.add(COLOR_INCOME);
				colors.add(COLOR_EXPENSE);

				// Only the first two x arrays are read, because the dataset loop runs over the two
				// titles. This pads x when fewer than two categories were included.
				if (x.size() < 2) {
					for (int k = 0; k < 2; ++k) {
						double[] t_x = new double[12];

						for (int l = 0; l < 12; ++l) {
							t_x[l] = l;
						}
						x.add(t_x);
					}
				}
			}
			// i counts the included categories, so styles matches colors in length. setRenderer
			// indexes styles by the colors count, so styles must never be shorter.
			PointStyle[] styles = new PointStyle[i];
			if (chartType == LineChartType.SUM)
				styles = new PointStyle[2];

			// Styles cycle through STYLES, so the fifth series gets CIRCLE again (4 % 4 = 0).
			for (i = 0; i < styles.length; i++)
				styles[i] = STYLES[i % STYLES.length];

			// The SUM chart is drawn with the bar settings: value labels, bar spacing and pan
			// limits.
			XYMultipleSeriesRenderer renderer = buildRenderer(colors.toArray(new Integer[colors.size()]),
					styles, chartType == LineChartType.SUM);

			for (i = 0; i < renderer.getSeriesRendererCount(); i++) {
				((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
			}

			boolean is_default = ThemeSetter.getTheme(getActivity()) == ThemeSetter.Theme.DEFAULT;
			int color = is_default ? Color.DKGRAY : Color.LTGRAY;

			// The 300 adds headroom above the largest single-category value or running sum.
			setChartSettings(renderer, "", "", "", -0.5, 12.5, 0, maxValue + 300, color, color);

			// All categories cover the same 12 months, so the first category's names serve as
			// labels. Only even months are labelled to keep the axis readable. With no categories
			// the axis gets no labels.
			if (monthName.size() > 0) {
				String[] m = monthName.get(0);

				for (i = 0; i < 12; i++)
					if (i % 2 == 0)
						renderer.addXTextLabel(i, m[i]);
					else
						renderer.addXTextLabel(i, "");
			}

			// A null title array makes addXYSeries return early, leaving the dataset empty.
			String[] t = null;
			if (titles.size() > 0)
				t = titles.toArray(new String[0]);

			LineData retValue = new LineData();
			retValue.dataset = buildDataset(t, x, y);
			retValue.renderer = renderer;

			return retValue;

		}
		catch( Exception ex)
		{
			return null;
		}
    }

	/**
	 * Sets a few of the series renderer settings.
	 *
	 * @param renderer the renderer to set the properties to
	 * @param title the chart title
	 * @param xTitle the title for the X axis
	 * @param yTitle the title for the Y axis
	 * @param xMin the minimum value on the X axis
	 * @param xMax the maximum value on the X axis
	 * @param yMin the minimum value on the Y axis
	 * @param yMax the maximum value on the Y axis
	 * @param axesColor the axes color
	 * @param labelsColor the labels color
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
									String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		renderer.setXLabelsColor(axesColor);
		renderer.setYLabelsColor(0, axesColor);

		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setMarginsColor(getResources().getColor(R.color.transparent_background));
	}


    /*
     *
     * Class for chartcreation
     */

	protected class ChartItem implements  Comparable<ChartItem>{
		public String label;
		public double value;
		public int color;

		public ChartItem(String label, double value, int color) {
			this.label=label;
			this.value=value;
			this.color=color;
		}

		@Override
		public int compareTo(ChartItem o) {
			// sorts by value, descending
			return -new Double(this.value).compareTo(new Double(o.value));
		}

		String getPercent( double maxSum)
		{
			String datapoint = Util.getCurrencyFormat(FragmentInfoBase.this.getActivity()).format(value)+" / ";
			// percent is value as a rounded share of maxSum, so 25 of 200 gives "12.5" rounded to
			// 13%. A maxSum of 0 gives 0 for a zero value and Long.MAX_VALUE for a positive value.
			Long percent = Math.round(this.value * 100/maxSum);
			datapoint+= percent.toString()+"% ";
			return datapoint;
		}

	}

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

}

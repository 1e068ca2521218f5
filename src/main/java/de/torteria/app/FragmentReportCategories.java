/*
 * Builds a monthly report of income and expense categories: up to ten label and percent rows per
 * side, two pie charts and two line charts. loadList hides every row, then a background thread
 * opens the data source and sums each non-deleted category for the period in mDateHelper. It sorts
 * the positive sums and fills fresh series and renderers with at most ten slices per side. Results
 * reach the UI thread in two posts, first the rows and pie charts and then the line charts.
 * onCreateView must run first because it sets mDateHelper's month start; onResume and refresh each
 * start a new load on the current root view.
 */
package de.torteria.app;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class FragmentReportCategories extends FragmentInfoBase {

	private final CategorySeries mSeriesExpensesDistribution = new CategorySeries("");
	private final DefaultRenderer mRendererExpensesDistribution = new DefaultRenderer();
	/**
	 * Reassigned on the UI thread by each load to the newest expenses pie view.
	 */
	private GraphicalView mChartViewExpensesDistribution;
	private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE };

	private final CategorySeries mSeriesIncomeDistribution = new CategorySeries("");
	private final DefaultRenderer mRendererIncomeDistribution = new DefaultRenderer();
	private GraphicalView mChartViewIncomeDistribution;

	/**
	 * Index i here pairs with textExpPerc[i]; the ten entries match the cap of ten rows used in
	 * loadList.
	 */
	private final int[] textExpCats = new int[] { R.id.textExp1, R.id.textExp2, R.id.textExp3, R.id.textExp4, R.id.textExp5, R.id.textExp6,
			R.id.textExp7, R.id.textExp8, R.id.textExp9, R.id.textExp10 };

	private final int[] textExpPerc = new int[] { R.id.textExpPerc1, R.id.textExpPerc2, R.id.textExpPerc3, R.id.textExpPerc4, R.id.textExpPerc5,
			R.id.textExpPerc6, R.id.textExpPerc7, R.id.textExpPerc8, R.id.textExpPerc9, R.id.textExpPerc10 };

	/**
	 * Index i here pairs with textIncPerc[i], mirroring the expense arrays.
	 */
	private final int[] textIncCats = new int[] { R.id.textInc1, R.id.textInc2, R.id.textInc3, R.id.textInc4, R.id.textInc5, R.id.textInc6,
			R.id.textInc7, R.id.textInc8, R.id.textInc9, R.id.textInc10 };

	private final int[] textIncPerc = new int[] { R.id.textIncPerc1, R.id.textIncPerc2, R.id.textIncPerc3, R.id.textIncPerc4, R.id.textIncPerc5,
			R.id.textIncPerc6, R.id.textIncPerc7, R.id.textIncPerc8, R.id.textIncPerc9, R.id.textIncPerc10 };

	/**
	 * Only queries on the worker thread; every view change after the first loop is posted with
	 * runOnUiThread.
	 */
	private void loadList(View theView) {

		// Hiding all forty views first clears rows left from an earlier load that had more
		// categories; later only the first size() rows per side are shown again.
		for (int i = 0; i < 10; i++) {
			theView.findViewById(textExpCats[i]).setVisibility(View.GONE);
			theView.findViewById(textIncCats[i]).setVisibility(View.GONE);
			theView.findViewById(textExpPerc[i]).setVisibility(View.GONE);
			theView.findViewById(textIncPerc[i]).setVisibility(View.GONE);
		}

		// A final copy lets the anonymous Runnables below capture the view.
		final View theView2 = theView;

		// Converts 18 dp to whole pixels, for example 36 px on a screen with density 2.0.
		this.mLegendFontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));

		new Thread(new Runnable() {
			public void run() {

				// Closed in the finally block, so it is released whether loading ends normally or
				// through the catch.
				MyDataSource dbase = MyDataSource.createOpenInstance(getActivity());
				try {

					// Each load fills series and renderers of its own, so a chart on screen never sees
					// them change while this thread runs.
					final CategorySeries seriesExpensesDistribution = new CategorySeries("");
					final DefaultRenderer rendererExpensesDistribution = new DefaultRenderer();
					final CategorySeries seriesIncomeDistribution = new CategorySeries("");
					final DefaultRenderer rendererIncomeDistribution = new DefaultRenderer();
					setupRenderer(rendererExpensesDistribution, seriesExpensesDistribution);
					setupRenderer(rendererIncomeDistribution, seriesIncomeDistribution);

					ArrayList<Category> categories = dbase.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());

					ArrayList<FragmentInfoBase.ChartItem> incomeItems = new ArrayList<FragmentInfoBase.ChartItem>();
					ArrayList<FragmentInfoBase.ChartItem> expensesItems = new ArrayList<FragmentInfoBase.ChartItem>();

					double totalExpenses = 0.0D;
					double totalIncome = 0.0D;

					for (Category category : categories) {

						if (!category.isDeleted()) {
							// A value of 1 marks an expense; any other value is treated as income.
							if (category.getIsExpense() == 1L) {
								double sum = dbase.getSumForCategory(category.getUuid(), mDateHelper);

								// Every sum adds to the total, even zero or negative ones, but
								// only positive sums become items. For example, sums 30, 10 and -5
								// give a total of 35 and two items, so percentages are taken
								// against 35.
								totalExpenses += sum;

								if (sum > 0.0D) {
									expensesItems.add(new FragmentInfoBase.ChartItem(category.getCategory(), sum, (int) category.getColor()));
								}
							} else {

								double sum = dbase.getSumForCategory(category.getUuid(), mDateHelper);

								totalIncome += sum;

								if (sum > 0.0D) {
									incomeItems.add(new FragmentInfoBase.ChartItem(category.getCategory(), sum, (int) category.getColor()));
								}
							}
						}
					}

					// Ordering comes from ChartItem's own comparison, and the first ten after
					// sorting become slices and rows.
					Collections.sort(expensesItems);
					Collections.sort(incomeItems);

					int curInc = 0;
					int curExp = 0;

					for (final FragmentInfoBase.ChartItem chartItem : expensesItems) {
						// With 13 positive items, only the first 10 become slices; the other three
						// stay counted in the total.
						if (curExp == 10) {
							break;
						}
						curExp++;

						seriesExpensesDistribution.add(chartItem.label, chartItem.value);

						// One renderer per slice, added in the same order as the series values, so
						// slice k takes item k's color.
						SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
						renderer.setColor(chartItem.color);
						rendererExpensesDistribution.addSeriesRenderer(renderer);
					}

					for (final FragmentInfoBase.ChartItem chartItem : incomeItems) {
						if (curInc == 10) {
							break;
						}
						curInc++;

						seriesIncomeDistribution.add(chartItem.label, chartItem.value);

						SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
						renderer.setColor(chartItem.color);
						rendererIncomeDistribution.addSeriesRenderer(renderer);
					}

					// getActivity() is null once the fragment is detached, and then the pie and
					// row update is skipped.
					if (getActivity() != null) {

						final ArrayList<ChartItem> expensesItems2 = expensesItems;
						final ArrayList<ChartItem> incomeItems2 = incomeItems;

						final double totalExpenses2 = totalExpenses;
						final double totalIncome2 = totalIncome;

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {

									// Rows at or beyond each list's size keep the GONE state set
									// at the start of loadList.
									for (int i = 0; i < 10; i++) {
										if (i < expensesItems2.size()) {
											FragmentInfoBase.ChartItem item = expensesItems2.get(i);

											TextView tvCat = (TextView)theView2.findViewById(textExpCats[i]);
											TextView tvPerc = (TextView)theView2.findViewById(textExpPerc[i]);
											
											tvCat.setText(item.label);
											tvCat.setTextColor(item.color);
											// Selecting the TextView lets a label set to marquee
											// ellipsizing scroll.
											tvCat.setSelected(true);
											
											// The percentage is against the full total, including
											// categories past the tenth.
											tvPerc.setText(item.getPercent(totalExpenses2));
											tvPerc.setTextColor(item.color);
											
											tvCat.setVisibility(View.VISIBLE);
											tvPerc.setVisibility(View.VISIBLE);
										}

										if (i < incomeItems2.size()) {
											FragmentInfoBase.ChartItem item = incomeItems2.get(i);
											
											TextView tvCat = (TextView)theView2.findViewById(textIncCats[i]);
											TextView tvPerc = (TextView)theView2.findViewById(textIncPerc[i]);
											
											tvCat.setText(item.label);
											tvCat.setTextColor(item.color);
											tvCat.setSelected(true);
											
											tvPerc.setText(item.getPercent(totalIncome2));
											tvPerc.setTextColor(item.color);
											tvCat.setVisibility(View.VISIBLE);
											tvPerc.setVisibility(View.VISIBLE);
										}
									}

									LinearLayout layout = (LinearLayout) theView2.findViewById(R.id.chart);
									// Removing old views first keeps repeated loads from stacking
									// charts in the container.
									layout.removeAllViews();
									mChartViewExpensesDistribution = ChartFactory.getPieChartView(getActivity(), seriesExpensesDistribution,
											rendererExpensesDistribution);
									layout.addView(mChartViewExpensesDistribution, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
											ViewGroup.LayoutParams.FILL_PARENT));

									layout = (LinearLayout) theView2.findViewById(R.id.chart2);
									layout.removeAllViews();
									mChartViewIncomeDistribution = ChartFactory.getPieChartView(getActivity(), seriesIncomeDistribution,
											rendererIncomeDistribution);
									layout.addView(mChartViewIncomeDistribution, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
											ViewGroup.LayoutParams.FILL_PARENT));

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
					
										
					// Linechart
					final FragmentInfoBase.LineData lineExpenses = createLineChart(getActivity(), dbase, LineChartType.EXPENSE);
					final FragmentInfoBase.LineData lineIncome = createLineChart(getActivity(), dbase, LineChartType.INCOME);
							
					// A separate post, so chart3 and chart4 are replaced independently of the pie
					// containers.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								GraphicalView chartViewExpenses = ChartFactory.getLineChartView(
										getActivity(), lineExpenses.dataset, lineExpenses.renderer);
							
								GraphicalView chartViewIncome = ChartFactory.getLineChartView(
										getActivity(), lineIncome.dataset, lineIncome.renderer);

																
								LinearLayout layout = (LinearLayout) theView2.findViewById(R.id.chart3);
								LinearLayout layout2 = (LinearLayout) theView2.findViewById(R.id.chart4);
								
								layout.removeAllViews();
								layout.addView(chartViewExpenses, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
										ViewGroup.LayoutParams.FILL_PARENT));
										
								layout2.removeAllViews();
								layout2.addView(chartViewIncome, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
										ViewGroup.LayoutParams.FILL_PARENT));
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					dbase.close();
				}

			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast means this fragment must be hosted by MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		mDateHelper = new DateHelper(getActivity());
		Date dateFirst = new Date();
		// Copies the month start from the activity's helper so the report covers the month the
		// activity shows.
		dateFirst.setTime(activity.getDateHelper().getStartOfMonthWithoutOffset());
		mDateHelper.setFirstOfCurrentMonth(dateFirst);

		super.onCreate(savedInstanceState);

		// attachToRoot is false because the fragment's view is attached to the container by the
		// framework.
		View rootView = inflater.inflate(R.layout.fragment_report_cat, container, false);

		setHasOptionsMenu(true);
		return rootView;
	}

	/**
	 * Reloads on every resume so the report reflects changes made elsewhere.
	 */
	@Override
	public void onResume() {
		try {
			// Any exception from starting the load, such as getView() returning null, is ignored
			// and the resume continues.
			loadList(getView());
		} catch (Exception e) {			
		}
		super.onResume();
	}

	/**
	 * loadList fills new series of its own for each load; these fields are only emptied.
	 */
	public void refresh() {		
		mSeriesExpensesDistribution.clear();
		mSeriesIncomeDistribution.clear();
		// Starts the same background load that onResume does.
		loadList(getView());
	}
}

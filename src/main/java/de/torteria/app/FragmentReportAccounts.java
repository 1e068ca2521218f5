/*
 * Shows how this month's expenses and income split across accounts, as two pie charts with up to
 * ten colored name-and-percent label rows each. onResume and refresh both call loadList, which
 * hides every label and then starts a worker thread. The worker reads accounts, month-start
 * balances, this month's entries and categories from a newly opened MyDataSource, and groups
 * categorized, non-transfer entries by account name into ChartItem lists. It sorts those lists,
 * puts the first ten of each into fresh series and renderers, and posts a runnable to the UI
 * thread that fills the labels and swaps in new chart views. onCreateView must run first, because
 * it sets mDateHelper, which the worker reads.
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
import java.util.Iterator;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class FragmentReportAccounts extends FragmentInfoBase {

	private static int MAX_ACCOUNTS = 20;

	private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE };

	/**
	 * Ten-slot palette. loadList overwrites slots 0 and 1 with Util.getColorIncome and
	 * Util.getColorExpense before each load. addEntryToChartItemList picks slot list.size() % 10,
	 * so the first new account gets slot 0, the second slot 1, and the eleventh wraps back to slot
	 * 0.
	 */
	private int[] COLORS = new int[] { 0xfff44336, 0xff4caf50, 0xff9c27b0, 0xff673ab7, 0xff2196f3, 0xffff9800, 0xff3f51b5, 0xff009688, 0xffffeb3b, 0xffcddc39 };


	private GraphicalView mChartViewExpensesDistribution;
	private final CategorySeries mSeriesExpensesDistribution = new CategorySeries("");
	private final DefaultRenderer mRendererExpensesDistribution = new DefaultRenderer();

	private GraphicalView mChartViewIncomeDistribution;
	private final CategorySeries mSeriesIncomeDistribution = new CategorySeries("");
	private final DefaultRenderer mRendererIncomeDistribution = new DefaultRenderer();

	/**
	 * The four id arrays are parallel and each has ten entries, one per label row; row i shows the
	 * i-th sorted item, which is why the loops below stop at ten.
	 */
	private final int[] textExpCats = new int[] { R.id.textExp1, R.id.textExp2, R.id.textExp3, R.id.textExp4, R.id.textExp5, R.id.textExp6, R.id.textExp7,
			R.id.textExp8, R.id.textExp9, R.id.textExp10 };
	private final int[] textExpPerc = new int[] { R.id.textExpPerc1, R.id.textExpPerc2, R.id.textExpPerc3, R.id.textExpPerc4, R.id.textExpPerc5, R.id.textExpPerc6,
			R.id.textExpPerc7, R.id.textExpPerc8, R.id.textExpPerc9, R.id.textExpPerc10 };

	private final int[] textIncCats = new int[] { R.id.textInc1, R.id.textInc2, R.id.textInc3, R.id.textInc4, R.id.textInc5, R.id.textInc6, R.id.textInc7,
			R.id.textInc8, R.id.textInc9, R.id.textInc10 };
	private final int[] textIncPerc = new int[] { R.id.textIncPerc1, R.id.textIncPerc2, R.id.textIncPerc3, R.id.textIncPerc4, R.id.textIncPerc5, R.id.textIncPerc6,
			R.id.textIncPerc7, R.id.textIncPerc8, R.id.textIncPerc9, R.id.textIncPerc10 };

	private boolean contextMenuActive = false;

	@Override
	public void onResume(){
		// Any exception thrown while starting the load is swallowed, so super.onResume is still
		// called; exceptions inside the worker thread are handled there instead.
		try {
			loadList(getView());

		}catch(Exception e){

		}
		super.onResume();
	}

	private void loadList(final View theView) {
		COLORS[0] = Util.getColorIncome(getContext());
		COLORS[1] = Util.getColorExpense(getContext());

		// All ten rows of both lists are hidden first, because the UI runnable only makes visible
		// the rows it fills, so a load with fewer items leaves the rest hidden.
		for (int i = 0; i < 10; i++) {
			theView.findViewById(textExpCats[i]).setVisibility(View.GONE);
			theView.findViewById(textIncCats[i]).setVisibility(View.GONE);
			theView.findViewById(textExpPerc[i]).setVisibility(View.GONE);
			theView.findViewById(textIncPerc[i]).setVisibility(View.GONE);
		}

		// 18 dp converted to pixels and rounded, e.g. 36 px on a display with density 2.0.
		mLegendFontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));

		new Thread(new Runnable() {

			@Override
			public void run() {

				// The worker opens its own data source, and the finally block closes it on success
				// or failure.
				MyDataSource dataSource = MyDataSource.createOpenInstance(getActivity());
				ArrayList<Entry> entries;

				int accountCount = 0;
				ArrayList<ChartItem> incomeItems = new ArrayList<ChartItem>();
				ArrayList<ChartItem> expenseItems = new ArrayList<ChartItem>();
				try {
					ArrayList<Account> dbAccounts = dataSource.getAllAccounts();
					// These arrays are parallel to dbAccounts: index i holds account i's
					// month-start, today and month-end balance and whether its month start was set
					// by hand.
					double[] bankBalance = new double[dbAccounts.size()];
					double[] accountBalanceToday = new double[dbAccounts.size()];
					double[] accountBalanceThisMonth = new double[dbAccounts.size()];
					boolean[] manuallyChanged = new boolean[dbAccounts.size()];

					ArrayList<Category> cats;
					for (Account account : dbAccounts) {
						// Set Balance to start value
						MonthStart ms = dataSource.getMonthStart(account.getUuid(), mDateHelper.getFirstOfMonthWithoutOffset());
						manuallyChanged[accountCount] = false;
						double startValue = 0.0;
						// Without a MonthStart record for this month the account starts at 0.0 and
						// counts as not changed by hand.
						if (ms != null) {
							startValue = ms.getBalance();
							manuallyChanged[accountCount] = ms.isManuallyChanged();
						}
						bankBalance[accountCount] = startValue;
						accountBalanceToday[accountCount] = startValue;
						accountBalanceThisMonth[accountCount] = startValue;
						accountCount++;
					}

					// Each load fills series and renderers of its own, so a chart on screen never sees
					// them change while this thread runs.
					final CategorySeries seriesExpensesDistribution = new CategorySeries("");
					final DefaultRenderer rendererExpensesDistribution = new DefaultRenderer();
					final CategorySeries seriesIncomeDistribution = new CategorySeries("");
					final DefaultRenderer rendererIncomeDistribution = new DefaultRenderer();
					setupRenderer(rendererExpensesDistribution, seriesExpensesDistribution);
					setupRenderer(rendererIncomeDistribution, seriesIncomeDistribution);

					final double[] expenses = new double[] { 0.0 };
					final double[] income = new double[] { 0.0 };

					AccountMap accounts = new AccountMap(dataSource);

					Iterator<ChartItem> itemiterator;
					entries = dataSource.getThisMonthsEntries(mDateHelper);

					cats = dataSource.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());
					for (Entry entry : entries) {
						// A transfer subtracts its value from the source account (getAccountUuid)
						// and adds it to the target (getAccountUuid2). For example, 50 from A to B
						// gives A -50 and B +50 in the month balances, and in today's balances
						// only when the entry's date in this month is not after getToday().
						// Transfers are never charted.
						if (entry.getIsTransfer() == 1) {
							// Move transfers from the source account to the target account
							for (int i = 0; i < dbAccounts.size(); i++) {
								if (dbAccounts.get(i).getUuid().equals(entry.getAccountUuid())) {
									accountBalanceThisMonth[i] -= entry.getValue();
									if (mDateHelper.getToday() >= entry.getDateInCurrentMonth().getTime()) {
										accountBalanceToday[i] -= entry.getValue();
									}
								}
								if (dbAccounts.get(i).getUuid().equals(entry.getAccountUuid2())) {
									accountBalanceThisMonth[i] += entry.getValue();
									if (mDateHelper.getToday() >= entry.getDateInCurrentMonth().getTime()) {
										accountBalanceToday[i] += entry.getValue();
									}
								}
							}
						} else {
							// An entry counts only if its category uuid matches one of this
							// month's categories; entries with a null or unmatched category are
							// neither charted nor added to balances.
							for (Category category : cats) {
								if (entry.getCategoryUuid() == null)
									continue;
								if (entry.getCategoryUuid().equals(category.getUuid())) {

									// The category's expense flag decides both the chart list and
									// the sign: expenses lower the account balance, income raises
									// it.
									if (category.getIsExpense() == 1) {
										addEntryToChartItemList(expenseItems, entry, accounts);
										expenses[0] += entry.getValue();
									} else {
										addEntryToChartItemList(incomeItems, entry, accounts);
										income[0] += entry.getValue();
									}

									for (int i = 0; i < dbAccounts.size(); i++) {
										if (dbAccounts.get(i).getUuid().equals(entry.getAccountUuid())) {
											if (category.getIsExpense() == 1) {
												accountBalanceThisMonth[i] -= entry.getValue();
												if (mDateHelper.getToday() >= entry.getDateInCurrentMonth().getTime()) {
													accountBalanceToday[i] -= entry.getValue();
												}
											} else {
												accountBalanceThisMonth[i] += entry.getValue();
												if (mDateHelper.getToday() >= entry.getDateInCurrentMonth().getTime()) {
													accountBalanceToday[i] += entry.getValue();
												}
											}

										}
									}

								}
							}
						}
					}

					// Sorted by ChartItem's own ordering, so that order decides which ten accounts
					// reach the chart and the label rows.
					Collections.sort(expenseItems);
					Collections.sort(incomeItems);

					itemiterator = expenseItems.iterator();
					int count = 0;
					// The check before count++ stops after ten items, matching the ten label rows;
					// items beyond ten stay out of the chart but are still included in the totals.
					while (itemiterator.hasNext()) {
						FragmentInfoBase.ChartItem item = itemiterator.next();
						if (count == 10)
							break;
						count++;
						seriesExpensesDistribution.add(item.label, item.value);
						// Each slice gets its own SimpleSeriesRenderer, added in the same order as
						// the series values, so slice i takes item i's color.
						SimpleSeriesRenderer renderer_sub = new SimpleSeriesRenderer();
						renderer_sub.setColor(item.color);
						rendererExpensesDistribution.addSeriesRenderer(renderer_sub);
					}

					itemiterator = incomeItems.iterator();
					count = 0;
					while (itemiterator.hasNext()) {
						FragmentInfoBase.ChartItem item = itemiterator.next();
						if (count == 10)
							break;
						count++;
						seriesIncomeDistribution.add(item.label, item.value);
						SimpleSeriesRenderer renderer_sub = new SimpleSeriesRenderer();
						renderer_sub.setColor(item.color);
						rendererIncomeDistribution.addSeriesRenderer(renderer_sub);
					}


					// Final copies of the totals for the UI runnable, taken from the one-element
					// arrays accumulated above.
					final double exp = expenses[0];
					final double inc = income[0];
					// Views may only be touched on the UI thread, so labels and charts are set in
					// this runnable. The worker's finally may close the data source before this
					// runs; the runnable reads only the lists and series.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								for (int i = 0; i < 10; i++) {
									// Row i is filled only when the list has an i-th item; the
									// percent text comes from getPercent with the month's total
									// for that side as its argument.
									if (i < expenseItems.size()) {
										ChartItem expItem = expenseItems.get(i);
										TextView ct = (TextView) theView.findViewById(textExpCats[i]);
										TextView pt = (TextView) theView.findViewById(textExpPerc[i]);
										ct.setText(expItem.label);
										ct.setTextColor(expItem.color);
										ct.setSelected(true);
										pt.setText(expItem.getPercent(exp));
										pt.setTextColor(expItem.color);
										ct.setVisibility(View.VISIBLE);
										pt.setVisibility(View.VISIBLE);
									}
									if (i < incomeItems.size()) {
										ChartItem incItem = incomeItems.get(i);
										TextView ct = (TextView) theView.findViewById(textIncCats[i]);
										TextView pt = (TextView) theView.findViewById(textIncPerc[i]);
										ct.setText(incItem.label);
										ct.setTextColor(incItem.color);
										ct.setSelected(true);
										pt.setText(incItem.getPercent(inc));
										pt.setTextColor(incItem.color);
										ct.setVisibility(View.VISIBLE);
										pt.setVisibility(View.VISIBLE);
									}
								}
								LinearLayout chartlayout = (LinearLayout) theView.findViewById(R.id.chart);
								// The container is cleared first so that it holds one chart even
								// when loadList runs again on resume or refresh.
								chartlayout.removeAllViews();
								mChartViewExpensesDistribution = ChartFactory.getPieChartView(getActivity(), seriesExpensesDistribution,
										rendererExpensesDistribution);
								chartlayout.addView(mChartViewExpensesDistribution, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

								chartlayout = (LinearLayout) theView.findViewById(R.id.chart2);
								chartlayout.removeAllViews();
								mChartViewIncomeDistribution = ChartFactory.getPieChartView(getActivity(), seriesIncomeDistribution, rendererIncomeDistribution);
								chartlayout.addView(mChartViewIncomeDistribution, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dataSource.close();
				}
			}
		}).start();
	}

	/**
	 * Items are matched by account name, not uuid, so two accounts with the same name share one
	 * slice; a new name gets a color from COLORS by the list's current size.
	 */
	private void addEntryToChartItemList(ArrayList<ChartItem> list, Entry entry, AccountMap accounts) {
		Account account = accounts.get(entry.getAccountUuid());

		ChartItem item;
		boolean existing = false;
		for (Iterator<ChartItem> chartItemiterator = list.iterator(); chartItemiterator.hasNext(); ) {
			item = chartItemiterator.next();
			if (item.label.equals(account.getName())) {
				existing = true;
				item.value += entry.getValue();
				break;
			}
		}
		if (!existing) {
			list.add(new ChartItem(account.getName(), entry.getValue(), COLORS[(list.size() % 10)]));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Copies the start of month from MainActivity's date helper into a new DateHelper, so this
		// report covers the same month as the activity's helper.
		MainActivity activity = (MainActivity) getActivity();
		mDateHelper = new DateHelper(getActivity());
		Date dateFirst = new Date();
		dateFirst.setTime(activity.getDateHelper().getStartOfMonthWithoutOffset());
		mDateHelper.setFirstOfCurrentMonth(dateFirst);
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_report_accounts, container, false);
		setHasOptionsMenu(true);
		return view;
	}

	public void refresh() {
		// loadList fills new series of its own for each load; these fields are only emptied.
		mSeriesExpensesDistribution.clear();
		mSeriesIncomeDistribution.clear();
		loadList(getView());
	}
}

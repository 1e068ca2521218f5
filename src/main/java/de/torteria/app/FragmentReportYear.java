/*
 * Shows a yearly report of income and expenses by category. It has a bar chart of the two totals,
 * two pie charts of how each total splits over categories, and a legend of up to ten categories
 * per side with percentages. onCreateView copies the hosting MainActivity's current month into a
 * date helper and inflates the layout, and both onResume and refresh pass that view to loadList.
 * loadList hides the legend rows, reads the sums from MyDataSource on a worker thread, then hands
 * the finished chart data to the UI thread, which rebuilds the charts and the legend. The
 * formatted totals strExp and strInc are written on the worker thread and read by setupTextViews
 * on the UI thread.
 */
package de.torteria.app;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class FragmentReportYear extends FragmentInfoBase {

	private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND,
			PointStyle.TRIANGLE, PointStyle.SQUARE };
	
	/**
	 * Formatted yearly expense total; it stays empty until the first load has run, so
	 * setupTextViews shows blank amounts before then.
	 */
	private String strExp = "";
	private String strInc = "";
	private String strExpBooked = "";
	private String strIncBooked = "";
	private String strStartBalance = "";
	private String strSum = "";
	private String strBudget = "";
	private String strSumBooked = "";
	private boolean showRedColor = false;
	
	private GraphicalView mChartViewExpensesDistribution, mChartViewIncomeDistribution;
	private final CategorySeries mSeriesExpensesDistribution = new CategorySeries("");
	private final DefaultRenderer mRendererExpensesDistribution = new DefaultRenderer();	
	private final CategorySeries mSeriesIncomeDistribution = new CategorySeries("");
	private final DefaultRenderer mRendererIncomeDistribution = new DefaultRenderer();	
	
	/**
	 * Legend rows for expense category names, paired by index with textExpPerc; the length of ten
	 * matches the fixed bound of 10 in every loop of loadList.
	 */
	private final int[] textExpCats = new int[] { R.id.textExp1, R.id.textExp2, R.id.textExp3, R.id.textExp4, R.id.textExp5, R.id.textExp6, R.id.textExp7, R.id.textExp8, R.id.textExp9, R.id.textExp10 };
	private final int[] textExpPerc = new int[] { R.id.textExpPerc1, R.id.textExpPerc2, R.id.textExpPerc3, R.id.textExpPerc4, R.id.textExpPerc5, R.id.textExpPerc6, R.id.textExpPerc7, R.id.textExpPerc8, R.id.textExpPerc9, R.id.textExpPerc10 };
	/**
	 * Income legend rows, paired by index with textIncPerc in the same way as the expense arrays.
	 */
	private final int[] textIncCats = new int[] { R.id.textInc1, R.id.textInc2, R.id.textInc3, R.id.textInc4, R.id.textInc5, R.id.textInc6, R.id.textInc7, R.id.textInc8, R.id.textInc9, R.id.textInc10 };
	private final int[] textIncPerc = new int[] { R.id.textIncPerc1, R.id.textIncPerc2, R.id.textIncPerc3, R.id.textIncPerc4, R.id.textIncPerc5, R.id.textIncPerc6, R.id.textIncPerc7, R.id.textIncPerc8, R.id.textIncPerc9, R.id.textIncPerc10 };

	
	/**
	 * Starts a reload and returns at once; the view must already be inflated, since the hiding
	 * loop below calls findViewById on it.
	 */
	private void loadList(final View theView) {
		setupTextViews(theView);
		
		// Converts 18 dp to pixels for the chart legends, so on a screen with density 2.0 this
		// gives 36 px.
		mLegendFontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));

		// Hides all forty legend views first, because the UI update only shows rows that have
		// data, and rows left from an earlier load with more categories would otherwise stay
		// visible.
		for (int i=0; i< 10;i++) {
			theView.findViewById(textExpCats[i]).setVisibility(View.GONE);
			theView.findViewById(textIncCats[i]).setVisibility(View.GONE);
			theView.findViewById(textExpPerc[i]).setVisibility(View.GONE);
			theView.findViewById(textIncPerc[i]).setVisibility(View.GONE);
		}

		Thread loadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The connection opened here is closed in the finally block, whether loading
				// succeeds or throws.
				MyDataSource datasource = MyDataSource.createOpenInstance(getActivity());
				try {
					// Each load fills series and renderers of its own, so a chart on screen never sees
					// them change while this thread runs.
					final CategorySeries seriesExpensesDistribution = new CategorySeries("");
					final DefaultRenderer rendererExpensesDistribution = new DefaultRenderer();
					final CategorySeries seriesIncomeDistribution = new CategorySeries("");
					final DefaultRenderer rendererIncomeDistribution = new DefaultRenderer();
					setupRenderer(rendererExpensesDistribution, seriesExpensesDistribution);
					setupRenderer(rendererIncomeDistribution, seriesIncomeDistribution);
					
					// Categories are fetched as they stand at the first of the helper's month.
					ArrayList<Category> categories = datasource.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());

			         final List<ChartItem> incData = new ArrayList<ChartItem>();
			         final List<ChartItem> expData = new ArrayList<ChartItem>();
			         double totalExpenses = 0;
			         double totalIncome = 0;
				
			         for (Category c : categories) {
						/* only evaluate categories that are not deleted */
			        	 if (!c.isDeleted()) {
				        	 /* expenses */
				        	 if ( c.getIsExpense() == 1 ) {
				        		 // Every non-deleted category adds to the total, even when its sum
				        		 // is zero or negative, but only positive sums become chart items;
				        		 // sums of 300, 0 and -20 give totalExpenses 280 and one item.
				        		 double total = datasource.getYearSumForCategory(c.getUuid(), mDateHelper);
				        		 totalExpenses += total;
				        		 
				        		 /* only add data if there is any */
				        		 if (total > 0)
				        			 expData.add(new ChartItem(c.getCategory(), total, (int)c.getColor()));
				        	 }
				        	 /* income */
				        	 else {
				        		 double total = datasource.getYearSumForCategory(c.getUuid(), mDateHelper);
				        		 totalIncome += total;
				        		 
				        		 /* only add data if there is any */
				        		 if (total > 0)
				        			 incData.add(new ChartItem(c.getCategory(), total, (int)c.getColor()));
				        	 }
			        	 }
				    }
			         // Both lists follow ChartItem's own ordering, and that order decides which
			         // ten categories reach the pie charts and the legend.
			         Collections.sort(expData);
			         Collections.sort(incData);
			         
					
					NumberFormat nf = Util.getCurrencyFormat(getActivity());
					// Bargraph
					final LineData lineData = createIncomeExpenseBarChart(getActivity(), totalIncome, totalExpenses);
					
					// These fields are written on this worker thread and later read by
					// setupTextViews inside the UI runnable.
					strExp = nf.format(totalExpenses);
					strInc = nf.format(totalIncome);
					
					/* at most 10 categories each, so we use separate counters */
					int ec = 0;
					int ic = 0;
			         /* expense data exists */
					for (ChartItem expc : expData) {
						 // Only the first ten sorted items become slices; with 12 items the last
						 // two are dropped, though their amounts still count in totalExpenses.
						 if (ec<10) {
				        	  /* increase Counter */
				        	  ec++;
				        	  
						     seriesExpensesDistribution.add(expc.label, expc.value);
						     // One renderer is added per slice in the same order as the series, so
						     // slice k takes the colour of item k.
						     SimpleSeriesRenderer r = new SimpleSeriesRenderer();
						     r.setColor(expc.color);
						     rendererExpensesDistribution.addSeriesRenderer(r);
						 }
					}
					
					 /* income data exists */
					for (ChartItem incc : incData) {
						if (ic<10) {
					         /* increase Counter */
							   ic++;
					         	  
					         seriesIncomeDistribution.add(incc.label, incc.value);
						     SimpleSeriesRenderer r = new SimpleSeriesRenderer();
						     r.setColor(incc.color);
						     rendererIncomeDistribution.addSeriesRenderer(r);
						}
					}
					
					// getActivity() is null once the fragment is detached; the views are then left
					// untouched, while the data source is still closed.
					if (getActivity()!=null) {
						final double totalExpensesFinal = totalExpenses;
						final double totalIncomeFinal = totalIncome;
			
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									// Set Texts again.
									setupTextViews(theView);
									
									final GraphicalView chartViewIncomeExpenses;
									chartViewIncomeExpenses = ChartFactory.getBarChartView(getActivity(), lineData.dataset, lineData.renderer, BarChart.Type.DEFAULT);
									
									LinearLayout chartViewIE = (LinearLayout) theView.findViewById(R.id.chart1);
									// Clears the container so that repeated loads replace the
									// chart instead of adding another one.
									chartViewIE.removeAllViews();
									chartViewIE.addView(chartViewIncomeExpenses, new ViewGroup.LayoutParams(
									         ViewGroup.LayoutParams.FILL_PARENT,
									         ViewGroup.LayoutParams.FILL_PARENT));

									
									// Rows at an index beyond a list's size stay hidden from the
									// start of loadList, so an empty list leaves its whole legend
									// hidden.
									for (int i=0; i<10; i++) {
										if (i<expData.size()) {
											ChartItem ci = expData.get(i);
	
											final TextView textView = (TextView) theView.findViewById(textExpCats[i]);
											final TextView textViewPerc = (TextView) theView.findViewById(textExpPerc[i]);
											final String cat = expData.get(i).label;
											final int col = expData.get(i).color;
											textView.setText(cat);
											textView.setTextColor(col);
											textView.setSelected(true);
											// The percentage is taken against the full total,
											// which includes categories past the tenth row.
											textViewPerc.setText(ci.getPercent(totalExpensesFinal));
											textViewPerc.setTextColor(col);
											textView.setVisibility(View.VISIBLE);
											textViewPerc.setVisibility(View.VISIBLE);
										}
		
										if (i<incData.size()) {
											ChartItem ci = incData.get(i);
											
											final TextView textView = (TextView) theView.findViewById(textIncCats[i]);
											final TextView textViewPerc = (TextView) theView.findViewById(textIncPerc[i]);
											final String cat = incData.get(i).label;
											final int col = incData.get(i).color;
											textView.setText(cat);
											textView.setTextColor(col);
											textView.setSelected(true);
											textViewPerc.setText(ci.getPercent(totalIncomeFinal));
											textViewPerc.setTextColor(col);
											textView.setVisibility(View.VISIBLE);
											textViewPerc.setVisibility(View.VISIBLE);
										}
								     }
									
									// Piechart - Expense Distribution
									LinearLayout chartViewExp = (LinearLayout) theView.findViewById(R.id.chart2);
									chartViewExp.removeAllViews();
									// A new pie chart view is built on each load from the series
									// filled by this load.
									mChartViewExpensesDistribution = ChartFactory.getPieChartView(getActivity(), seriesExpensesDistribution, rendererExpensesDistribution);
									chartViewExp.addView(mChartViewExpensesDistribution, new ViewGroup.LayoutParams(
									         ViewGroup.LayoutParams.FILL_PARENT,
									         ViewGroup.LayoutParams.FILL_PARENT));
									
									// Piechart - Income Distribution
									LinearLayout chartViewInc = (LinearLayout) theView.findViewById(R.id.chart3);
									chartViewInc.removeAllViews();
									mChartViewIncomeDistribution = ChartFactory.getPieChartView(getActivity(), seriesIncomeDistribution, rendererIncomeDistribution);
									chartViewInc.addView(mChartViewIncomeDistribution, new ViewGroup.LayoutParams(
									         ViewGroup.LayoutParams.FILL_PARENT,
									         ViewGroup.LayoutParams.FILL_PARENT));
								} catch (Exception ex) {
									/* errors while updating the views are ignored */
								}
							}
						});
					 }
					
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					datasource.close();
				}
			}
		});
		loadThread.start();
	}

	
	/**
	 * Runs once before loading, with the previous strings, and again on the UI thread after
	 * loading; any exception is printed rather than passed on.
	 */
	private void setupTextViews(View view) {
		try {
		TextView textViewIncome = (TextView) view.findViewById(R.id.textViewIncome);
		TextView textViewExpense = (TextView) view.findViewById(R.id.textViewExpense);
		TextView textViewIncomeLabel = (TextView) view.findViewById(R.id.textViewIncomeLabel);
		TextView textViewExpensesLabel = (TextView) view.findViewById(R.id.textViewExpensesLabel);
		
		textViewExpense.setText(strExp);
		textViewIncome.setText(strInc);

		textViewExpense.setTextColor(COLOR_EXPENSE);
		textViewExpensesLabel.setTextColor(COLOR_EXPENSE);

		textViewIncome.setTextColor(COLOR_INCOME);
		textViewIncomeLabel.setTextColor(COLOR_INCOME);
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		// The cast requires the host to be MainActivity, whose date helper sets this report's
		// month.
		MainActivity activity = (MainActivity) getActivity();
				
		mDateHelper = new DateHelper(getActivity());
		Date myDate = new Date();
		// Copies the activity's start of month into this fragment's own helper, which the year
		// sums are later taken against.
		myDate.setTime(activity.getDateHelper().getStartOfMonthWithoutOffset());
		mDateHelper.setFirstOfCurrentMonth(myDate);

		super.onCreate(savedInstanceState );
		
		View view = inflater.inflate(R.layout.fragment_year, container, false);
		setHasOptionsMenu(true);
			
		return view;
	}	

	@Override
	public void onResume() {
		// Reloads each time the fragment resumes, so returning to it shows fresh sums.
		loadList(getView());
		super.onResume();
	}
	
	/**
	 * Reloads on demand, which needs the fragment's view to exist already, as it does after
	 * onCreateView.
	 */
	public void refresh() {
		loadList(getView());
	}
	
}

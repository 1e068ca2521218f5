/*
 * Shows a monthly summary: income, expenses, their booked parts, start balance, resulting total
 * and expense budget, together with an income/expense bar chart and a sum chart. loadList computes
 * every value on a worker thread into string fields, then posts to the UI thread. There,
 * setupTextViews copies those fields into the text views, and the charts are placed into their
 * containers. The month comes from a DateHelper copied from MainActivity, and the load repeats on
 * every onResume and refresh.
 */
package de.torteria.app;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;

public class FragmentOverview extends FragmentInfoBase {

    /**
     * Set when the month total is negative; setupTextViews then draws the total in a fixed warning
     * color instead of the label color.
     */
    private boolean showRedColor = false;
    /**
     * Formatted amounts written by the worker in loadList and read by setupTextViews on the UI
     * thread; they stay empty until the first load finishes.
     */
    private String strExp = "";
    private String strInc = "";
    private String strExpBooked = "";
    private String strIncBooked = "";
    private String strStartBalance = "";
    private String strIncExp = "";
    private String strSum = "";
    private String strBudget = "";
    private String strSumBooked = "";


    private void loadList(final View theView) {
        // Shows the strings of the previous load, or empty text, until the new values are ready.
        setupTextViews(theView);

        // 18 dp in pixels for the chart legend; a density of 2.0 gives 36.
        mLegendFontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Worker-thread connection, closed in finally however the load ends.
                MyDataSource db = MyDataSource.createOpenInstance(getActivity());
                try {
                    double sumIncome = 0;
                    double sumIncomeUntilToday = 0;
                    double sumExpenses = 0;
                    double sumExpensesUntilToday = 0;
                    double sumBudget = 0;

                    ArrayList<Category> list = db.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());
                    for (Category cat : list) {
                        // Deleted categories count towards no total.
                        if (!cat.isDeleted()) {
                            double sumForCat = 0;
                            // Flag 1 means expense and any other value counts as income; only
                            // expense categories add to the budget total.
                            if (cat.getIsExpense() == 1) {
                                sumForCat = db.getSumForCategory(cat.getUuid(), mDateHelper);
                                sumExpenses = sumExpenses + sumForCat;
                                sumExpensesUntilToday = sumExpensesUntilToday + db.getSumForCategoryUntilToday(cat.getUuid(), mDateHelper);
                                sumBudget = sumBudget + cat.getBudget();

                            } else {
                                sumForCat = db.getSumForCategory(cat.getUuid(), mDateHelper);
                                sumIncome = sumIncome + sumForCat;
                                sumIncomeUntilToday = sumIncomeUntilToday + db.getSumForCategoryUntilToday(cat.getUuid(), mDateHelper);
                            }
                        }
                    }

                    double sumMonth = sumIncome - sumExpenses;
                    // The booked variant uses the until-today sums instead of the full-month sums.
                    double sumMonthUntilToday = sumIncomeUntilToday - sumExpensesUntilToday;
                    NumberFormat formatter = Util.getCurrencyFormat(getActivity());
                    strIncExp = formatter.format(sumMonth);
                    LineData incomeExpenseChart = createIncomeExpenseBarChart(getActivity(), sumIncome, sumExpenses);

                    strExp = formatter.format(sumExpenses);
                    strInc = formatter.format(sumIncome);
                    strExpBooked = formatter.format(sumExpensesUntilToday);
                    strIncBooked = formatter.format(sumIncomeUntilToday);

                    // The start balance is added to both the full total and the booked total.
                    final double startBalance = Saldo.getStartSaldo(db, mDateHelper);
                    strStartBalance = formatter.format(startBalance);

                    // Income 2000 and expenses 1500 with start balance 300 give 800; with expenses
                    // of 2500 the total would be -200, turning showRedColor on.
                    final double totalSum = sumMonth + startBalance;
                    final double totalSumBooked = sumMonthUntilToday + startBalance;
                    strSum = formatter.format(totalSum);
                    strBudget = formatter.format(sumBudget);
                    strSumBooked = formatter.format(totalSumBooked);
                    showRedColor = totalSum < 0;

                    // Null once the fragment is detached; the UI posts are skipped then, but the
                    // strings are kept for the next setupTextViews call.
                    final FragmentActivity context = FragmentOverview.this.getActivity();
                    if (context != null) {
                        FragmentOverview.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Runs after every string field above has been set, so the
                                    // views get one consistent set of values.
                                    setupTextViews(theView);
                                    GraphicalView chartView = ChartFactory.getBarChartView(getActivity(), incomeExpenseChart.dataset, incomeExpenseChart.renderer, BarChart.Type.DEFAULT);
                                    LinearLayout layout2 = (LinearLayout) theView.findViewById(R.id.chart2);
                                    // The old chart is removed so repeated loads do not stack
                                    // charts.
                                    layout2.removeAllViews();
                                    layout2.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                } catch (Exception ex3) {
                                    ex3.printStackTrace();
                                }
                            }
                        });
                    }

                    // Built on the worker after the first post, so the texts and the first chart
                    // can appear before this chart is ready.
                    LineData sumChart = createLineChart(getActivity(), db, LineChartType.SUM);
                    if (context != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    GraphicalView chartView = ChartFactory.getBarChartView(getActivity(), sumChart.dataset, sumChart.renderer, BarChart.Type.DEFAULT);
                                    LinearLayout layout4 = (LinearLayout) theView.findViewById(R.id.chart5);
                                    layout4.removeAllViews();
                                    layout4.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                } catch (Exception ex3) {
                                    ex3.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    db.close();
                }

            }
        });
        thread.start();

    }

    /**
     * Looks every view up in the given root on each call. An exception is caught here, so views
     * after the failing step keep their previous text.
     */
    private void setupTextViews(View rootView) {
        try {
            final TextView tvSum = (TextView) rootView.findViewById(R.id.textViewSum);
            final TextView tvInc = (TextView) rootView.findViewById(R.id.textViewIncome);
            final TextView tvExp = (TextView) rootView.findViewById(R.id.textViewExpense);
            final TextView tvIncBooked = (TextView) rootView.findViewById(R.id.textViewIncomeBooked);
            final TextView tvExpBooked = (TextView) rootView.findViewById(R.id.textViewExpenseBooked);
            final TextView tvIncLabel = (TextView) rootView.findViewById(R.id.textViewIncomeLabel);
            final TextView tvExpLabel = (TextView) rootView.findViewById(R.id.textViewExpensesLabel);
            final TextView tvIncBookedLabel = (TextView) rootView.findViewById(R.id.textViewBookedIncomeLabel);
            final TextView tvExpBookedLabel = (TextView) rootView.findViewById(R.id.textViewBookedExpensesLabel);
            final TextView tvBudget = (TextView) rootView.findViewById(R.id.textViewBudget);
            final TextView tvBooked = (TextView) rootView.findViewById(R.id.textViewBooked);
            final TextView tvStartBalance = (TextView) rootView.findViewById(R.id.textViewStartBalance);
            final TextView tvIncExp = (TextView) rootView.findViewById(R.id.textViewTotalIncomeExpense);
            tvStartBalance.setText(strStartBalance);
            tvIncExp.setText(strIncExp);

            final TextView tvLblSum = (TextView) rootView.findViewById(R.id.textView4);

            tvExp.setText(strExp);
            tvInc.setText(strInc);
            tvExpBooked.setText(strExpBooked);
            tvIncBooked.setText(strIncBooked);

            tvExp.setTextColor(COLOR_EXPENSE);
            tvExpLabel.setTextColor(COLOR_EXPENSE);

            tvExpBooked.setTextColor(COLOR_EXPENSE);
            tvIncBooked.setTextColor(COLOR_INCOME);

            tvInc.setTextColor(COLOR_INCOME);
            tvIncLabel.setTextColor(COLOR_INCOME);

            tvExpBookedLabel.setTextColor(COLOR_EXPENSE);
            tvIncBookedLabel.setTextColor(COLOR_INCOME);

            tvSum.setText(strSum);
            tvBudget.setText(strBudget);
            tvBooked.setText(strSumBooked);
            if (showRedColor) {
                tvSum.setTextColor(0xFFFF0000);
            } else {
                // A non-negative total takes the current color of its label.
                tvSum.setTextColor(tvLblSum.getCurrentTextColor());
            }
        } catch (Exception ex3) {
            ex3.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) this.getActivity();
        // Own DateHelper set to the start of the month selected in MainActivity, so the summary
        // covers the same month as the category grid.
        mDateHelper = new DateHelper(getActivity());
        Date temp = new Date();
        temp.setTime(activity.getDateHelper().getStartOfMonthWithoutOffset());
        mDateHelper.setFirstOfCurrentMonth(temp);

        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_overview, container,
                false);
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        // Reloads on each resume with the current root view, so returning to the screen shows
        // fresh totals.
        View rootView = this.getView();
        loadList(rootView);
        super.onResume();
    }

    /**
     * Same load as onResume, for callers outside the lifecycle.
     */
    public void refresh() {
        loadList(this.getView());
    }
}

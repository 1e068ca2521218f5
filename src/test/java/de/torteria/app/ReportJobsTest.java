/*
 * Robolectric tests that fill a small book for the current month, start MainActivity, open one
 * report tab and check the formatted text views and the datasets the achartengine charts received.
 * The setup writes categories, entries, a transfer and a month start; each test may add more
 * entries and then calls openReport, which closes the book, starts the app, navigates to the tab
 * and draws the screen. The view returned by page then feeds small readers that turn text views,
 * list rows, pie slices and XY series into strings or datasets for the assertions. All tests write
 * their extra data before calling openReport.
 */
package de.torteria.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.PieChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 39-43: the five reports, opened from the reports section of MainActivity on a small book of the current
 * month, read from their text views and from the series their chart views got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class ReportJobsTest {

    /**
     * Data source the setup writes into; openReport closes it before the activity starts.
     */
    private MyDataSource book;
    /**
     * Categories kept so tests can book further entries against them.
     */
    private Category food, rent, salary, gifts;
    /**
     * Activity started by openReport; page and the month buttons are read from it.
     */
    private MainActivity main;

    /**
     * This month: Food 60 (cash, Anna) and 40 on the month's last day (checking, Ben), Rent 500 (checking, Anna),
     * Salary 2000 (checking, Anna), Gifts 100 (cash, Ben), a transfer of 300 checking -> cash; cash starts at 1000.
     */
    @Before
    public void smallBook() {
        // Default accounts and persons come first; the entries below refer to accounts "0", "1"
        // and "2" and person "0" without creating them.
        book = TestBook.book();
        book.initAccounts(TestBook.context());
        book.initPersons(TestBook.context());
        book.createPerson(new PersonItem("anna", "Anna"));
        book.createPerson(new PersonItem("ben", "Ben"));
        // Food and Rent are expense categories with limits 300 and 500, which add up to the
        // $800.00 budget the overview shows; Salary and Gifts are income.
        food = TestBook.category(book, "Food", true, 300);
        rent = TestBook.category(book, "Rent", true, 500);
        salary = TestBook.category(book, "Salary", false, 0);
        gifts = TestBook.category(book, "Gifts", false, 0);
        entry(food, 60, day(0, 1), "1", "anna");
        entry(food, 40, day(0, 31), "2", "ben");
        entry(rent, 500, day(0, 1), "2", "anna");
        entry(salary, 2000, day(0, 1), "2", "anna");
        entry(gifts, 100, day(0, 1), "1", "ben");
        // The transfer counts in no income or expense figure: income stays 2000 + 100 = 2100 and
        // expense 60 + 40 + 500 = 600.
        book.createEntry(new Entry(null, null, null, "transfer", day(0, 1), 300.0, false, new Date(),
                "2", "0", false, day(0, 1), 1, Entry.MONTH, "", 1, "1"));
        // The month start is set at midnight on the 1st of this month, which is the date the
        // overview looks up for the $1,000.00 start balance.
        MonthStart start = new MonthStart();
        start.setUuidAccount("1");
        start.setMonth(firstOfMonth(0));
        start.setBalance(1000);
        book.createMonthStart(start);
    }

    @Test
    public void overviewShowsTheMonthsFiguresAndBars() {
        // Sum is start plus income minus expense: 1000 + 2100 - 600 = 2500.
        View page = openReport(0);
        // The 40 on the last day is booked only when today is that day.
        boolean lastDay = day(0, 31).getDate() == new Date().getDate();
        assertEquals("$2,100.00", text(page, R.id.textViewIncome));
        assertEquals("$600.00", text(page, R.id.textViewExpense));
        assertEquals("$1,500.00", text(page, R.id.textViewTotalIncomeExpense));
        assertEquals("$1,000.00", text(page, R.id.textViewStartBalance));
        assertEquals("$2,500.00", text(page, R.id.textViewSum));
        assertEquals("$2,100.00", text(page, R.id.textViewIncomeBooked));
        // On any other day the 40 is not booked yet, so booked expense is 600 - 40 = 560 and
        // booked total is 1000 + 2100 - 560 = 2540.
        assertEquals(lastDay ? "$600.00" : "$560.00", text(page, R.id.textViewExpenseBooked));
        assertEquals(lastDay ? "$2,500.00" : "$2,540.00", text(page, R.id.textViewBooked));
        assertEquals("$800.00", text(page, R.id.textViewBudget));

        // The bar chart has one point per series, income first and expense second.
        XYMultipleSeriesDataset bars = xy(page, R.id.chart2);
        assertEquals(2100, bars.getSeriesAt(0).getY(0), 0);
        assertEquals(600, bars.getSeriesAt(1).getY(0), 0);
        // The year chart holds twelve months, with the shown month at index 11.
        XYMultipleSeriesDataset year = xy(page, R.id.chart5);
        assertEquals(12, year.getSeriesAt(0).getItemCount());
        assertEquals(2100, year.getSeriesAt(0).getY(11), 0);
        assertEquals(600, year.getSeriesAt(1).getY(11), 0);
    }

    @Test
    public void overviewFollowsTheChosenMonthAndShowsANegativeTotalInRed() {
        // The 25 is the only entry in last month, and that month has no month start, so its start
        // balance is zero.
        entry(food, 25, day(-1, 1), "1", "anna");
        openReport(0);
        main.findViewById(R.id.prev_month).performClick();
        TestBook.settle();
        View page = page(0);
        assertEquals("$0.00", text(page, R.id.textViewIncome));
        assertEquals("$25.00", text(page, R.id.textViewExpense));
        assertEquals("$0.00", text(page, R.id.textViewStartBalance));
        assertEquals("-$25.00", text(page, R.id.textViewSum));
        // 0xFFFF0000 is opaque red, used because the sum 0 + 0 - 25 is negative.
        assertEquals(0xFFFF0000, ((TextView) page.findViewById(R.id.textViewSum)).getCurrentTextColor());
        XYMultipleSeriesDataset year = xy(page, R.id.chart5);
        // After going back one month, index 11 of the year chart is that earlier month.
        assertEquals(25, year.getSeriesAt(1).getY(11), 0);
    }

    @Test
    public void categoriesShowTheirSharesAsPiesAndTwelveMonthLines() {
        View page = openReport(1);
        // Shares are rounded to whole percents of the total: 500 / 600 = 83.3% gives 83%, 100 /
        // 600 = 16.7% gives 17%, and 100 / 2100 = 4.8% gives 5%.
        assertEquals(lines("Rent", "$500.00 / 83% ", "Food", "$100.00 / 17% "), rows(page, "textExp"));
        assertEquals(lines("Salary", "$2,000.00 / 95% ", "Gifts", "$100.00 / 5% "), rows(page, "textInc"));
        assertEquals("Rent 500.0, Food 100.0", slices(page, R.id.chart));
        assertEquals("Salary 2000.0, Gifts 100.0", slices(page, R.id.chart2));

        // The line chart holds one series per expense category; in this dataset Food comes before
        // Rent, unlike the rows.
        XYMultipleSeriesDataset lines = xy(page, R.id.chart3);
        assertEquals(2, lines.getSeriesCount());
        assertEquals(100, lines.getSeriesAt(0).getY(11), 0);
        assertEquals(500, lines.getSeriesAt(1).getY(11), 0);
        assertEquals(2000, xy(page, R.id.chart4).getSeriesAt(1).getY(11), 0);
    }

    @Test
    public void categoriesChartOnlyTheTopTenPositiveSumsAsSharesOfTheWholeTotal() {
        // C01 to C11 are expense categories with values 1 to 11 (66 in all), booked to account "0"
        // and person "0".
        for (int i = 1; i <= 11; i++)
            entry(TestBook.category(book, String.format("C%02d", i), true, 0), i, day(0, 1), "0", "0");
        entry(TestBook.category(book, "Refund", true, 0), -30, day(0, 1), "0", "0");
        View page = openReport(1);
        // 600 + 66 - 30 = 636 in all; the refund and C01-C03 get no row and no slice.
        List<String> rows = rows(page, "textExp");
        // Rows are sorted by sum and cut at ten: Rent, Food, then C11 down to C04; C11 gives 11 /
        // 636 = 1.7%, shown as 2%.
        assertEquals(10, rows.size());
        assertEquals("Rent $500.00 / 79% ", rows.get(0));
        assertEquals("C11 $11.00 / 2% ", rows.get(2));
        assertEquals("C04 $4.00 / 1% ", rows.get(9));
        assertTrue(slices(page, R.id.chart).endsWith("C05 5.0, C04 4.0"));
        // The line chart is not cut at ten: Food, Rent, the eleven C categories and Refund make 14
        // series.
        assertEquals(14, xy(page, R.id.chart3).getSeriesCount());
    }

    @Test
    public void accountsSplitTheMonthByAccountNameWithoutTransfers() {
        // The new account shares its name with account "1", so the two fall into one Cash row: 60
        // + 15 = 75 of 615, which is 12%.
        book.createAccount(new Account("5", "Cash"));
        entry(food, 15, day(0, 1), "5", "anna");
        View page = openReport(2);
        assertEquals(lines("Checking account", "$540.00 / 88% ", "Cash", "$75.00 / 12% "), rows(page, "textExp"));
        assertEquals(lines("Checking account", "$2,000.00 / 95% ", "Cash", "$100.00 / 5% "), rows(page, "textInc"));
        assertEquals("Checking account 540.0, Cash 75.0", slices(page, R.id.chart));
        assertEquals("Checking account 2000.0, Cash 100.0", slices(page, R.id.chart2));
    }

    @Test
    public void personsSplitTheMonthByPersonAndTheListRenamesAndDeletes() {
        // Anna has 60 + 500 = 560 of the 600 expense, which is 93%; Ben has 40, which is 7%.
        View page = openReport(3);
        assertEquals(lines("Anna", "$560.00 / 93% ", "Ben", "$40.00 / 7% "), rows(page, "textExp"));
        assertEquals(lines("Anna", "$2,000.00 / 95% ", "Ben", "$100.00 / 5% "), rows(page, "textInc"));
        assertEquals("Anna 560.0, Ben 40.0", slices(page, R.id.chart));
        assertEquals("Anna 2000.0, Ben 100.0", slices(page, R.id.chart2));
        assertEquals("[Anna, Ben]", persons(page));

        ((ViewGroup) page.findViewById(R.id.persons)).getChildAt(1).performClick();
        AlertDialog rename = (AlertDialog) TestBook.latestDialog();
        EditText name = find(rename.getWindow().getDecorView());
        name.setText("Benno");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBook.settle();
        assertEquals("[Anna, Benno]", persons(page));
        assertEquals("Anna 2000.0, Benno 100.0", slices(page, R.id.chart2));

        ((ViewGroup) page.findViewById(R.id.persons)).getChildAt(0).findViewById(R.id.buttonDeletePerson).performClick();
        AlertDialog delete = (AlertDialog) TestBook.latestDialog();
        assertEquals("Delete this person?", ((TextView) delete.findViewById(android.R.id.message)).getText().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBook.settle();
        // After deleting Anna her entries remain in the figures and appear under "No person".
        assertEquals("[Benno]", persons(page));
        assertEquals(lines("No person", "$560.00 / 93% ", "Benno", "$40.00 / 7% "), rows(page, "textExp"));
    }

    @Test
    public void yearOnPagerPageSevenSumsFromNewYearToTheShownMonth() {
        // The 70 falls on 1 January of this year, the 1000 on 1 January of next year and the 5000
        // on 31 December of last year; only the 70 is inside the range.
        Calendar newYear = Calendar.getInstance();
        newYear.setTime(day(0, 1));
        newYear.set(Calendar.MONTH, Calendar.JANUARY);
        entry(food, 70, newYear.getTime(), "0", "0");
        newYear.add(Calendar.YEAR, 1);
        entry(food, 1000, newYear.getTime(), "0", "0");
        newYear.add(Calendar.YEAR, -1);
        newYear.add(Calendar.DATE, -1);
        entry(salary, 5000, newYear.getTime(), "0", "0");
        // With bottom navigation off, the reports appear as pager pages, and page 7 sums the year.
        PrefHelper.writePref(TestBook.context(), "use_bottom_navigation", false);
        View page = openReport(7);
        assertEquals("$2,100.00", text(page, R.id.textViewIncome));
        assertEquals("$670.00", text(page, R.id.textViewExpense));
        XYMultipleSeriesDataset bars = xy(page, R.id.chart1);
        assertEquals(2100, bars.getSeriesAt(0).getY(0), 0);
        assertEquals(670, bars.getSeriesAt(1).getY(0), 0);
        // Food is 100 + 70 = 170 of 670, which is 25%; Rent is 500 of 670, which is 75%.
        assertEquals(lines("Rent", "$500.00 / 75% ", "Food", "$170.00 / 25% "), rows(page, "textExp"));
        assertEquals("Rent 500.0, Food 170.0", slices(page, R.id.chart2));
        assertEquals("Salary 2000.0, Gifts 100.0", slices(page, R.id.chart3));
    }

    /**
     * Books a repeating-free entry of the category's uuid and name, with the same date used as
     * both date and booking date.
     */
    private void entry(Category category, double value, Date date, String account, String person) {
        book.createEntry(new Entry(null, category.getUuid(), null, category.getCategory(), date, value, false, new Date(),
                account, person, false, date, 1, Entry.MONTH, "", 0, null));
    }

    /** Noon of the given day (capped to the month's length) of the month months away from this one. */
    private static Date day(int months, int day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(firstOfMonth(months));
        // The cap is taken after moving to the 1st of the target month, so day(0, 31) in April
        // gives 30 April rather than rolling over into May.
        cal.set(Calendar.DATE, Math.min(day, cal.getActualMaximum(Calendar.DATE)));
        cal.set(Calendar.HOUR_OF_DAY, 12);
        return cal.getTime();
    }

    private static Date firstOfMonth(int months) {
        // The 1st is set before adding months so that Calendar.add cannot clamp: from 31 March,
        // add(-1) would give the end of February, whereas from 1 March it gives 1 February.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /** Starts the app on the book, taps Reports in the bottom navigation (if shown) and then the report's tab. */
    private View openReport(int tab) {
        // All entries are written before this call; the app is started only after the test's
        // handle is closed.
        book.close();
        main = TestBook.startMain().get();
        // The bottom navigation is hidden when use_bottom_navigation is false; the tabs are then
        // reachable directly.
        if (main.findViewById(R.id.bottom_navigation).isShown()) {
            main.findViewById(R.id.menu_reports).performClick();
            TestBook.settle();
        }
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // The pager scrolls to the page as the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = main.getWindow().getDecorView();
        // The whole window is drawn twice into a throwaway bitmap of its own size before the
        // looper is settled and the page is looked up.
        for (int i = 0; i < 2; i++)
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        TestBook.settle();
        return page(tab);
    }

    /** The view of the report shown on the tab (of FragmentWithTabs, or of the pager). */
    private View page(int tab) {
        // Reports sit either directly in the activity (pager) or as children of a tab fragment, so
        // both levels are searched.
        List<Fragment> fragments = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        for (Fragment tabs : main.getSupportFragmentManager().getFragments())
            fragments.addAll(tabs.getChildFragmentManager().getFragments());
        for (Fragment report : fragments)
            if (report instanceof FragmentInfoBase && report.getTag().endsWith(":" + tab))
                return report.getView();
        throw new AssertionError("no report on tab " + tab);
    }

    /**
     * Returns the person names in list order, formatted as a list, for example "[Anna, Ben]".
     */
    private static String persons(View page) {
        List<String> names = new ArrayList<>();
        ViewGroup list = page.findViewById(R.id.persons);
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewPersonName)).getText().toString());
        return names.toString();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if there is none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The chart in the container, which must be on screen. */
    private static AbstractChart chart(View page, int container) {
        View chart = ((LinearLayout) page.findViewById(container)).getChildAt(0);
        // Charts lower on the page are scrolled into view first, and the check that follows fails
        // if a chart is still hidden.
        chart.requestRectangleOnScreen(new Rect(0, 0, chart.getWidth(), chart.getHeight()), true);
        assertTrue("chart on screen", chart.isShown() && chart.getGlobalVisibleRect(new Rect()));
        return ((GraphicalView) chart).getChart();
    }

    private static XYMultipleSeriesDataset xy(View page, int container) {
        XYChart chart = (XYChart) chart(page, container);
        // Each series must have its own renderer; a mismatch fails before the dataset is returned.
        assertEquals(chart.getDataset().getSeriesCount(), chart.getRenderer().getSeriesRendererCount());
        return chart.getDataset();
    }

    private static String slices(View page, int container) {
        PieChart chart = (PieChart) chart(page, container);
        CategorySeries series = chart.getDataset();
        assertEquals(series.getItemCount(), chart.getRenderer().getSeriesRendererCount());
        List<String> slices = new ArrayList<>();
        for (int i = 0; i < series.getItemCount(); i++)
            slices.add(series.getCategory(i) + " " + series.getValue(i));
        return String.join(", ", slices);
    }

    /** The shown rows of a list (names "textExp1".., percents "textExpPerc1"..) as "name percent" lines. */
    private static List<String> rows(View page, String list) {
        List<String> rows = new ArrayList<>();
        // The layout has at most ten numbered rows; rows that are not visible are skipped. The
        // percent text already ends in a space, which gives rows such as "Rent $500.00 / 83% ".
        for (int i = 1; i <= 10; i++) {
            TextView name = page.findViewById(id(list + i));
            if (name.getVisibility() == View.VISIBLE)
                rows.add(name.getText() + " " + text(page, id(list + "Perc" + i)));
        }
        return rows;
    }

    private static int id(String name) {
        // Resolves an id by name at run time; getIdentifier returns 0 when no such id exists.
        return TestBook.context().getResources().getIdentifier(name, "id", TestBook.context().getPackageName());
    }

    private static List<String> lines(String... namesAndPercents) {
        List<String> rows = new ArrayList<>();
        // Takes names and percents in pairs; an odd count fails with an index error on the last
        // name.
        for (int i = 0; i < namesAndPercents.length; i += 2)
            rows.add(namesAndPercents[i] + " " + namesAndPercents[i + 1]);
        return rows;
    }
}

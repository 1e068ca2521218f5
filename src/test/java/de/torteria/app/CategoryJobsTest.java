/*
 * Drives the categories section of MainActivity and its follow-on screens the way a user would, on
 * a fixed portrait phone configuration. Each test seeds a book through TestBook and closes it
 * before opening screens. It then clicks rows and buttons, chooses toolbar menu items, answers
 * dialogs and swipes or drags list rows. Finally it checks what is shown and reopens the book to
 * check what was stored. Each action is followed by settle(), and started() takes the next intent
 * the screen launched and builds that activity, so calls must follow the order in which screens
 * open.
 */
package de.torteria.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static de.torteria.app.TestBook.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-32: the categories section, a category's screen, create, edit, delete, move all, drag. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class CategoryJobsTest {

    @Test
    public void sectionShowsTotalsSumsBudgetsAndRest() {
        // The book is closed before the screen starts and opened again later only to read what the
        // screens wrote.
        MyDataSource book = TestBook.book();
        TestBook.entry(book, "Bread", TestBook.category(book, "Food", true, 300), 120, new Date());
        TestBook.entry(book, "Fuel", TestBook.category(book, "Car", true, 50), 80, new Date());
        TestBook.entry(book, "Wage", TestBook.category(book, "Salary", false, 0), 1000, new Date());
        book.close();
        MainActivity main = categories();

        // The Expenses header total is 120 + 80 = 200, and the Income header shows only the salary
        // entry of 1000.
        assertEquals("$200.00", text(row(main, "Expenses"), R.id.textViewTotal));
        assertEquals("$1,000.00", text(row(main, "Income"), R.id.textViewTotal));
        View food = row(main, "Food");
        assertEquals("$120.00", text(food, R.id.textViewSum));
        assertEquals("$300.00", text(food, R.id.textViewBudget));
        ProgressBar bar = food.findViewById(R.id.progressBar1);
        // The budget bar uses the budget as its maximum and the month's sum as its progress: 120
        // of 300.
        assertEquals(300, bar.getMax());
        assertEquals(120, bar.getProgress());
        assertEquals(Util.getColorExpense(main), ((TextView) row(main, "Car").findViewById(R.id.textViewSum)).getCurrentTextColor());
        // An income category gets no budget bar; its bar is hidden, not removed, so the row keeps
        // its layout.
        assertEquals(View.INVISIBLE, row(main, "Salary").findViewById(R.id.progressBar1).getVisibility());

        // With show_rest set, a new MainActivity shows budget minus spent. Food gives 300 − 120 =
        // 180 and Car gives 50 − 80 = −30, while Salary, an income category, still shows its plain
        // sum.
        PrefHelper.writePref(main, "show_rest", true);
        main = categories();
        assertEquals("$180.00", text(row(main, "Food"), R.id.textViewSum));
        assertEquals("Remaining", text(row(main, "Food"), R.id.textViewTotalLabel));
        assertEquals("-$30.00", text(row(main, "Car"), R.id.textViewSum));
        assertEquals("$1,000.00", text(row(main, "Salary"), R.id.textViewSum));
    }

    @Test
    public void categoryScreenShowsItsMonthAndMenu() {
        MyDataSource book = TestBook.book();
        Category food = TestBook.category(book, "Food", true, 300);
        TestBook.entry(book, "Bread", food, 12.5, new Date());
        TestBook.entry(book, "Cake", food, 7, monthsFromNow(-1));
        book.close();
        MainActivity main = categories();
        // A click on the row's item layout, not a swipe, opens the category's own screen.
        row(main, "Food").findViewById(R.id.itemLayout).performClick();
        CategoryActivity screen = started(main, CategoryActivity.class);

        List<String> texts = texts(screen.getWindow().getDecorView());
        // Only the current month's entries count. Bread at 12.50 shows with its total, and Cake,
        // dated a month back, does not.
        assertTrue(texts.toString(), texts.contains("Bread") && texts.contains("Total: $12.50") && texts.contains("Budget: $300.00"));
        assertFalse(texts.contains("Cake"));
        // each refresh's swipe helper replaces the one before it on the list
        int decorations = ((RecyclerView) screen.findViewById(R.id.recyclerView)).getItemDecorationCount();
        // After one month back, only Cake and its total of 7.00 are shown. One month forward
        // brings Bread back.
        menu(screen, R.id.menu_prev_month);
        texts = texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Cake") && texts.contains("Total: $7.00") && !texts.contains("Bread"));
        menu(screen, R.id.menu_next_month);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Bread"));
        // The decoration count after two refreshes equals the count before them, so month changes
        // leave no extra swipe helpers on the list.
        assertEquals(decorations, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getItemDecorationCount());

        // Toggling the view stores "20" as the entry mode and switches the list to a two-column
        // grid.
        menu(screen, R.id.menu_toggle_view);
        assertEquals("20", PrefHelper.readPref(screen, "pref_ent_mode"));
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) screen.findViewById(R.id.recyclerView)).getLayoutManager()).getSpanCount());

        menu(screen, R.id.menu_edit_category);
        // The edit screen opens with the category's current name filled in.
        assertEquals("Food", text(started(screen, EditCategoryActivity.class).getWindow().getDecorView(), R.id.editTextCat));

        menu(screen, R.id.menu_delete);
        // Confirming deletion finishes the category screen and leaves the book with no categories
        // for today.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        book = TestBook.book();
        assertTrue(book.getAllCategories(new Date()).isEmpty());
        book.close();
    }

    @Test
    public void createCategoryFromTheFab() {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Car", true, 0);
        book.close();
        MainActivity main = categories();
        // The floating button opens an empty edit screen. Its intent is taken by started(), so it
        // must be the next activity started.
        main.findViewById(R.id.fab_category).performClick();
        EditCategoryActivity edit = started(main, EditCategoryActivity.class);
        ((EditText) edit.findViewById(R.id.editTextCat)).setText("Pets");
        ((EditText) edit.findViewById(R.id.editTextBudget)).setText("75");
        pickColor(edit, 3);
        menu(edit, R.id.menu_save);
        assertTrue(edit.isFinishing());
        // The result is delivered as canceled, yet the section must still show the new row, so the
        // list refreshes whatever the result code.
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_CANCELED, null);
        settle();

        assertEquals("$75.00", text(row(main, "Pets"), R.id.textViewBudget));
        book = TestBook.book();
        // Car was created first, so the new category is expected second in the list for today.
        Category pets = book.getAllCategories(new Date()).get(1);
        book.close();
        assertEquals("Pets", pets.getCategory());
        // No type was chosen on the edit screen, so the new category is stored as an expense (1).
        assertEquals(1, pets.getIsExpense());
        // The stored color is entry 3 of the default palette, the index chosen in the color
        // spinner.
        assertEquals((int) ColorGenerator.DEFAULT.getColors().get(3), (int) pets.getColor());
    }

    @Test
    public void editCategoryAndItsBudgetFromTheShownMonthOn() {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Food", true, 300);
        book.close();
        MainActivity main = categories();
        // The section is moved one month ahead before editing, so the budget change applies from
        // next month on.
        main.findViewById(R.id.next_month).performClick();
        settle();
        swipe(main, "Food").findViewById(R.id.view_list_repo_action_edit).performClick();
        EditCategoryActivity edit = started(main, EditCategoryActivity.class);
        EditText budget = edit.findViewById(R.id.editTextBudget);
        // The budget field is filled with the currency-formatted current budget.
        assertEquals("$300.00", budget.getText().toString());
        ((EditText) edit.findViewById(R.id.editTextCat)).setText("Groceries");
        budget.setText("400");
        pickColor(edit, 5);
        menu(edit, R.id.menu_save);

        book = TestBook.book();
        // The category keeps "Food" as its uuid after the rename. The name is checked next month
        // and the color this month.
        assertEquals("Groceries", book.getCategory("Food", monthsFromNow(1)).getCategory());
        assertEquals((int) ColorGenerator.DEFAULT.getColors().get(5), (int) book.getCategory("Food", new Date()).getColor());
        // This month keeps the old budget of 300, while next month and three months ahead read
        // 400. A budget set for a month holds for the months after it.
        assertEquals(300, book.getCategory("Food", new Date()).getBudget(), 0);
        assertEquals(400, book.getCategory("Food", monthsFromNow(1)).getBudget(), 0);
        assertEquals(400, book.getCategory("Food", monthsFromNow(3)).getBudget(), 0);
        book.close();

        // After the result, the row shows the new name and the budget of the month being shown.
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("$400.00", text(row(main, "Groceries"), R.id.textViewBudget));
        swipe(main, "Groceries").findViewById(R.id.view_list_repo_action_edit).performClick();
        edit = started(main, EditCategoryActivity.class);
        // Choosing income hides the budget box. Saving stores the category as income (0) while the
        // section still shows next month.
        edit.findViewById(R.id.radioTypIncome).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.boxBudget).getVisibility());
        menu(edit, R.id.menu_save);
        book = TestBook.book();
        assertEquals(0, book.getCategory("Food", new Date()).getIsExpense());
        book.close();
    }

    @Test
    public void deleteCategoryWithItsEntriesAndRecoverIt() {
        MyDataSource book = TestBook.book();
        Category food = TestBook.category(book, "Food", true, 300);
        TestBook.category(book, "Car", true, 0);
        TestBook.entry(book, "Bread", food, 12.5, new Date());
        book.close();
        MainActivity main = categories();
        // Deletion is reached through the row's swipe actions and a confirming dialog.
        swipe(main, "Food").findViewById(R.id.view_list_repo_action_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting from MainActivity finishes it, so a fresh MainActivity is started below for the
        // settings path.
        assertTrue(main.isFinishing());
        book = TestBook.book();
        assertEquals(1, book.getAllCategories(new Date()).size());
        // The deleted category's entries drop out of the month's entries along with it.
        assertTrue(monthsEntries(book).isEmpty());
        book.close();

        main = TestBook.startMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        SettingsActivity settings = started(main, SettingsActivity.class);
        menu(settings, R.id.recover_category);
        ListView deleted = dialogList();
        // The first row of the recover dialog is the deleted category. Picking it restores both
        // the category and its Bread entry.
        deleted.performItemClick(deleted.getChildAt(0), 0, 0);
        book = TestBook.book();
        assertEquals(2, book.getAllCategories(new Date()).size());
        assertEquals("Bread", monthsEntries(book).get(0).getName());
        book.close();
    }

    @Test
    public void moveAllEntriesOfTheMonthToAnotherCategory() {
        MyDataSource book = TestBook.book();
        Category food = TestBook.category(book, "Food", true, 300);
        TestBook.category(book, "Car", true, 0);
        TestBook.entry(book, "Bread", food, 12.5, new Date());
        TestBook.entry(book, "Cake", food, 7, monthsFromNow(-1));
        book.close();
        MainActivity main = categories();
        row(main, "Food").findViewById(R.id.itemLayout).performClick();
        CategoryActivity screen = started(main, CategoryActivity.class);
        menu(screen, R.id.menu_move_all);
        ListView to = dialogList();
        // The move dialog lists the other categories, and Car is the only other one here.
        assertEquals("Car", ((TextView) to.getChildAt(0)).getText().toString());
        to.performItemClick(to.getChildAt(0), 0, 0);

        // Only entries of the shown month move: Bread goes to Car, and Cake from last month stays
        // in Food, as the loop below checks.
        assertEquals("Entries moved to Car", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(screen.getWindow().getDecorView()).contains("Bread"));
        book = TestBook.book();
        for (Entry entry : book.getAllEntries())
            assertEquals(entry.getName(), entry.getName().equals("Bread") ? "Car" : "Food", entry.getCategoryUuid());
        book.close();
    }

    @Test
    public void dragCategoryWithinItsSectionAndKeepTheOrder() {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Car", true, 0);
        TestBook.category(book, "Food", true, 0);
        TestBook.category(book, "Salary", false, 0);
        book.close();
        MainActivity main = categories();
        // The starting order is Expenses, Car, Food, Income, Salary. Food moves up 1.3 rows, ahead
        // of Car. Salary moves up 2.5 rows, which would pass the Income header, but it stays below
        // it, so a drag does not leave its section.
        drag(main, "Food", -1.3f);
        drag(main, "Salary", -2.5f);
        assertEquals("[Expenses, Food, Car, Income, Salary]", names(main).toString());

        // A new MainActivity shows the same order, so the drag was stored, not only shown.
        main = categories();
        assertEquals("[Expenses, Food, Car, Income, Salary]", names(main).toString());
    }

    @Test
    public void unparsableBudgetCountsAsZeroAndNegativeShowsAsZero() {
        MyDataSource book = TestBook.book();
        // The stored budget is −50 and the edit field shows $0.00.
        TestBook.category(book, "Food", true, -50);
        book.close();
        MainActivity main = categories();
        swipe(main, "Food").findViewById(R.id.view_list_repo_action_edit).performClick();
        EditCategoryActivity edit = started(main, EditCategoryActivity.class);
        assertEquals("$0.00", ((EditText) edit.findViewById(R.id.editTextBudget)).getText().toString());

        main.findViewById(R.id.fab_category).performClick();
        edit = started(main, EditCategoryActivity.class);
        ((EditText) edit.findViewById(R.id.editTextCat)).setText("Pets");
        ((EditText) edit.findViewById(R.id.editTextBudget)).setText("a lot");
        menu(edit, R.id.menu_save);
        book = TestBook.book();
        assertEquals(0, book.getCategory(book.getAllCategories(new Date()).get(1).getUuid(), new Date()).getBudget(), 0);
        book.close();
    }

    // ---- the user's hands ----

    /** MainActivity started from the launcher, its categories section chosen in the bottom bar. */
    private static MainActivity categories() {
        MainActivity main = TestBook.startMain().get();
        main.findViewById(R.id.menu_categories).performClick();
        settle();
        return main;
    }

    /** The activity the screen started last, built from that intent and brought to the front. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call takes
        // the next screen launched. The class check makes a wrong screen fail here rather than
        // later.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume with the launching intent, so
        // its extras are read as in the app.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Chooses the item in the screen's action bar menu. */
    static void menu(Activity activity, int id) {
        // The toolbar is found by searching the window's view tree. The assertion fails the test
        // when no item with this id handles the action.
        Toolbar bar = find(activity.getWindow().getDecorView(), Toolbar.class);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    static void answer(int button) {
        ((AlertDialog) TestBook.latestDialog()).getButton(button).performClick();
        settle();
    }

    private static ListView dialogList() {
        return find(TestBook.latestDialog().getWindow().getDecorView(), ListView.class);
    }

    private static void pickColor(EditCategoryActivity edit, int index) {
        // The color spinner is taken as the last child of its container. The index selects from
        // the default palette, as the create and edit tests check.
        ViewGroup box = edit.findViewById(R.id.layoutSpinner);
        ((Spinner) box.getChildAt(box.getChildCount() - 1)).setSelection(index);
        settle();
    }

    /** Long press on the category's row, a move by `rows` row heights and a release, as a finger does. */
    private static void drag(MainActivity main, String name, float rows) {
        RecyclerView list = main.findViewById(R.id.gridView);
        View row = row(main, name);
        // The finger starts at the row's horizontal middle and vertical center, in the list's
        // coordinates via getTop().
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for a second after the press lets the long press fire before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + i * rows * row.getHeight() / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + rows * row.getHeight(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /** A finger moving the category's row to the left until its actions show. */
    private static View swipe(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.gridView);
        View row = row(main, name);
        // The finger starts at 90% of the row's width and moves left by width/15 in each of ten
        // steps, two thirds of the width in all. It lifts at the same point, width/1.5 to the
        // left.
        float x = row.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 15f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x - row.getWidth() / 1.5f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The screen is drawn: the stand-in moves the open row's content in the callback's onChildDraw.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // The open row's content must sit exactly one action container width to the left, within
        // half a pixel, before its action buttons are clicked.
        assertEquals(-row.findViewById(R.id.view_list_repo_action_container).getWidth(),
                row.findViewById(R.id.itemLayout).getTranslationX(), 0.5);
        return row;
    }

    // ---- the user's eyes ----

    /** The list row (header or category) that shows this name. */
    private static View row(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.gridView);
        // Only rows attached to the list are searched, so the row must be on screen. The error
        // names the rows that were found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.textViewName)))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names(main));
    }

    private static List<String> names(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.gridView);
        List<String> names = new ArrayList<>();
        // Headers are included, in the list's order, so section membership can be checked from the
        // string.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(text(list.getChildAt(i), R.id.textViewName));
        return names;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible is skipped together with all its children, so hidden text
        // never counts. Texts are gathered depth-first in view order.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static <T> T find(View view, Class<T> type) {
        // The search is depth-first and includes the view itself. It returns the first match, or
        // null when none exists.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static List<Entry> monthsEntries(MyDataSource book) {
        // A new DateHelper points at the current month, so this reads today's month.
        return book.getThisMonthsEntries(new DateHelper(TestBook.context()));
    }

    static Date monthsFromNow(int months) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries over into the year and clamps the day. One month back from 31 March
        // gives the last day of February.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}

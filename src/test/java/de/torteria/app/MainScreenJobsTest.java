/*
 * Exercises MainActivity's main screen under Robolectric the way a user would: bottom navigation
 * or tabbed pages, month switching, the card header, list and grid layouts, sorting, the search
 * pane and the entry list rows. setUp builds a fresh book with accounts, persons, a person Anna
 * and the categories Food and Pay. Each test adds entries through entry or unsaved, starts the
 * activity with TestBook.startMain, and turns views back into strings with helpers such as rows,
 * names and shown. Most interactions are followed by TestBook.settle. Tests that restart the
 * activity first destroy the old controller, so a remembered preference decides what the new one
 * shows.
 */
package de.torteria.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen (issue 9, jobs 9-14 and 25), driven through MainActivity as a user does it. A tall phone unless a
 * test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class MainScreenJobsTest {
    private final Context context = TestBook.context();
    private MyDataSource book;
    private Category food;
    private Category pay;

    @Before
    public void setUp() {
        // The flag is static, so every test sets it again. Only
        // job25_entryListGroupsTotalsHelpCardSeparatorsAndSwipe turns it off to see the hint.
        EntryListAdapter.hintShown = true;
        book = TestBook.book();
        book.initAccounts(context);
        book.initPersons(context);
        book.createPerson(new PersonItem("anna", "Anna"));
        // In the assertions below, Food entries count as expenses and Pay entries as income.
        food = TestBook.category(book, "Food", true, 100);
        pay = TestBook.category(book, "Pay", false, 0);
    }

    @After
    public void tearDown() {
        // Closes the book each test opened in setUp.
        book.close();
    }

    @Test
    public void job9_bottomNavigationSwitchesSectionsAndTheLastComesBack() {
        entry("Bread", food, 3.5, at(0, 2), "0", false);
        ActivityController<MainActivity> controller = TestBook.startMain();
        MainActivity main = controller.get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // A search that matches nothing leaves the list empty before the test switches to another
        // section.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        ((TextView) main.findViewById(R.id.editTextName)).setText("nothing like it");
        search(main);
        assertEquals(Arrays.asList(), names(main));

        select(nav, R.id.menu_accounts);
        // Idles 400 ms of main looper time before checking that searchPane is gone after the
        // switch.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(null, main.findViewById(R.id.searchPane));
        assertTrue(shown(main, "Cash"));
        select(nav, R.id.menu_categories);
        assertTrue(shown(main, "Food"));
        select(nav, R.id.menu_reports);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(5, tabs.getTabCount());
        // The floating action menu is hidden on reports and shown again on payments.
        assertEquals(View.INVISIBLE, main.getFloatingActionMenu().getVisibility());
        select(nav, R.id.menu_payments);
        assertEquals(View.VISIBLE, main.getFloatingActionMenu().getVisibility());
        assertEquals(Arrays.asList("Bread"), names(main));
        select(nav, R.id.menu_accounts);

        // Destroys the first activity before starting another. The new one opens on the accounts
        // section that was selected last.
        controller.pause().stop().destroy();
        MainActivity again = TestBook.startMain().get();
        assertEquals(R.id.menu_accounts, ((BottomNavigationView) again.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(shown(again, "Cash"));
    }

    @Test
    public void job9_withoutBottomNavigationEightPagesWithTabsAndTheLastComesBack() {
        // With bottom navigation turned off, the sections become eight pager tabs, the last one
        // being the yearly report.
        PrefHelper.writePref(context, "use_bottom_navigation", false);
        entry("Bread", food, 3.5, at(0, 2), "0", false);
        entry("Cake", food, 8, at(-1, 2), "0", false);
        ActivityController<MainActivity> controller = TestBook.startMain();
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(8, tabs.getTabCount());
        assertEquals("Reports - Year", tabs.getTabAt(7).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.cardHeader).getVisibility());
        // Only this month's Bread, -3.50, counts. Cake lies one month back.
        assertEquals("Month: -$3.50", text(main, R.id.balance));
        main.findViewById(R.id.prev_month).performClick();
        TestBook.settle();
        assertEquals(Arrays.asList("Cake"), names(main));

        // Tab 2 shows the accounts and tab 3 hides the floating menu. The test ends on tab 2,
        // which the restarted activity shows as pager item 2.
        tabs.getTabAt(2).select();
        TestBook.settle();
        assertTrue(shown(main, "Cash"));
        tabs.getTabAt(3).select();
        TestBook.settle();
        assertEquals(View.INVISIBLE, main.getFloatingActionMenu().getVisibility());
        tabs.getTabAt(2).select();
        TestBook.settle();

        controller.pause().stop().destroy();
        MainActivity again = TestBook.startMain().get();
        assertEquals(2, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void job10_arrowsMenuAndSelectMonthChangeThePeriod() {
        entry("Bread", food, 3.5, at(0, 2), "0", false);
        entry("Cake", food, 8, at(-1, 2), "0", false);
        entry("Tea", food, 4, at(-3, 2), "0", false);
        MainActivity main = TestBook.startMain().get();
        assertEquals(monthName(0), text(main, R.id.month));
        // A month's list is a total row, a group row, then the entries, as joined by rows.
        assertEquals(Arrays.asList("Total: -$3.50", "Single entries -$3.50", "Bread $3.50"), rows(main));

        main.findViewById(R.id.prev_month).performClick();
        TestBook.settle();
        assertEquals(monthName(-1), text(main, R.id.month));
        assertEquals(Arrays.asList("Total: -$8.00", "Single entries -$8.00", "Cake $8.00"), rows(main));
        // After going back one month, card2 shows that month's 8.00 of expenses.
        assertEquals("$8.00", text(main.findViewById(R.id.card2), R.id.value));
        main.findViewById(R.id.next_month).performClick();
        TestBook.settle();
        assertEquals(monthName(0), text(main, R.id.month));

        select(main.findViewById(R.id.bottom_navigation), R.id.menu_accounts);
        // The toolbar's month items work from the accounts section too, and the change carries
        // over into reports.
        shadowOf(main).clickMenuItem(R.id.menu_prev_month);
        TestBook.settle();
        assertEquals(monthName(-1), text(main, R.id.month));
        assertTrue(shown(main, "-$8.00"));
        select(main.findViewById(R.id.bottom_navigation), R.id.menu_reports);
        assertEquals("$8.00", text(main, R.id.textViewExpense));
        shadowOf(main).clickMenuItem(R.id.menu_next_month);
        TestBook.settle();
        assertEquals("$3.50", text(main, R.id.textViewExpense));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_select_month, 0);
        AlertDialog picker = (AlertDialog) TestBook.latestDialog();
        Calendar month = Calendar.getInstance();
        month.setTime(at(-3, 2));
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBook.settle();
        assertEquals(monthName(-3), text(main, R.id.month));
        assertEquals("$4.00", text(main, R.id.textViewExpense));
    }

    @Test
    public void job10_periodStartsOnTheDayAfterTheOffset() {
        // Start day offset 14 makes each period run from the 15th to the 14th of the next month.
        // For example, on the 20th of a month the period is the 15th of that month to the 14th of
        // the next, and "Before" on the 14th falls in the previous period. Before the 15th,
        // everything shifts back one month.
        PrefHelper.writePref(context, "pref_offset1", "14");
        Calendar start = Calendar.getInstance();
        if (start.get(Calendar.DAY_OF_MONTH) < 15) start.add(Calendar.MONTH, -1);
        start.set(Calendar.DAY_OF_MONTH, 15);
        start.set(Calendar.HOUR_OF_DAY, 12);
        Date first = start.getTime();
        start.add(Calendar.DAY_OF_MONTH, -1);
        entry("Before", food, 1, start.getTime(), "0", false);
        entry("Inside", food, 2, first, "0", false);
        // Moves from the 14th one month on, which is the end date the header shows.
        start.add(Calendar.MONTH, 1);
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        MainActivity main = TestBook.startMain().get();
        assertEquals(df.format(first) + " - " + df.format(start.getTime()), text(main, R.id.month_detail));
        assertTrue(shown(main, "Inside"));
        assertFalse(shown(main, "Before"));
        main.findViewById(R.id.prev_month).performClick();
        TestBook.settle();
        assertTrue(shown(main, "Before"));
        assertFalse(shown(main, "Inside"));
    }

    /** The start day is capped in a short month, so the period still holds today and lasts about a month. */
    @Test
    public void theLastStartDayGivesAPeriodAroundTodayOfAtMostAMonth() {
        // Offset 30 asks for a start on the 30th, which some months lack.
        PrefHelper.writePref(context, "pref_offset1", "30");
        DateHelper month = new DateHelper(context);
        long now = System.currentTimeMillis();
        assertTrue(month.getStartOfMonth() <= now && now <= month.getEndOfMonth());
        // 31 days in milliseconds is 2,678,400,000, and the span must stay below that.
        assertTrue(month.getEndOfMonth() - month.getStartOfMonth() < 31L * 24 * 60 * 60 * 1000);
    }

    @Test
    public void job11_cardHeaderShowsTheMonthAgainstThePreviousOne() {
        // This month holds Bread 3.50 and Salary 1000, giving 996.50. The previous month holds
        // only Cake 8, giving -8.00.
        entry("Bread", food, 3.5, at(0, 1), "0", false);
        entry("Salary", pay, 1000, at(0, 1), "0", false);
        entry("Cake", food, 8, at(-1, 1), "0", false);
        MainActivity main = TestBook.startMain().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.cardHeader).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.old_balance).getVisibility());
        assertEquals("$996.50", text(main, R.id.value_end_month));
        assertEquals("-$8.00", text(main, R.id.value_prev_month));
        assertCard(main, R.id.card1, "Balance to date", "$996.50", "-$8.00");
        assertCard(main, R.id.card2, "Expenses", "$3.50", "$8.00");
        assertCard(main, R.id.card3, "Income", "$1,000.00", "$0.00");
        assertCard(main, R.id.card4, "Expenses to date", "$3.50", "$8.00");
        assertCard(main, R.id.card5, "Income to date", "$1,000.00", "$0.00");
        assertCard(main, R.id.card6, "Start balance", "$0.00", "$0.00");
        // The arrow points up because 996.50 beats -8.00, down for card2 where expenses fell from
        // 8.00 to 3.50, and flat for card6 where both start balances are 0.00.
        assertEquals(R.drawable.ic_trending_up_black_24dp, arrow(main.findViewById(R.id.image_prev_month)));
        assertEquals(R.drawable.ic_trending_down_black_24dp, arrow(main.findViewById(R.id.card2).findViewById(R.id.image)));
        assertEquals(R.drawable.ic_trending_flat_black_24dp, arrow(main.findViewById(R.id.card6).findViewById(R.id.image)));

        select(main.findViewById(R.id.bottom_navigation), R.id.menu_categories);
        // The categories section hides the cards and falls back to the one-line month balance.
        assertEquals(View.GONE, main.findViewById(R.id.cardHeader).getVisibility());
        assertEquals("Month: $996.50", text(main, R.id.balance));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void job11_smallPhoneGetsTheCompactHeaderUnlessTheUserChoseCards() {
        entry("Bread", food, 3.5, at(0, 1), "0", false);
        ActivityController<MainActivity> controller = TestBook.startMain();
        MainActivity main = controller.get();
        // On this small screen the compact header shows instead, with old_balance and the booked
        // line.
        assertEquals(View.GONE, main.findViewById(R.id.cardHeader).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.old_balance).getVisibility());
        assertEquals("Month: -$3.50", text(main, R.id.balance));
        assertTrue(text(main, R.id.booked).endsWith("-$3.50"));
        controller.pause().stop().destroy();

        // The use_card_header preference brings the cards back even on the small screen.
        PrefHelper.writePref(context, "use_card_header", true);
        main = TestBook.startMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardHeader).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void job11_tabletInLandscapeGetsCardsButNotWithoutEntries() {
        // The first start, with no entries, shows no card header. After one entry, a new start
        // shows the cards, with 0.00 for the empty previous month.
        ActivityController<MainActivity> controller = TestBook.startMain();
        assertEquals(View.GONE, controller.get().findViewById(R.id.cardHeader).getVisibility());
        controller.pause().stop().destroy();
        entry("Bread", food, 3.5, at(0, 2), "0", false);
        MainActivity main = TestBook.startMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardHeader).getVisibility());
        assertCard(main, R.id.card2, "Expenses", "$3.50", "$0.00");
    }

    @Test
    public void job12_listOrGridForEntriesAndCategories() {
        entry("Bread", food, 3.5, at(0, 2), "0", false);
        entry("Salary", pay, 1000, at(0, 1), "0", false);
        MainActivity main = TestBook.startMain().get();
        assertEquals(1, columns(main, R.id.gridViewSearch));
        // In one column the two rows have different tops. After the toggle they share a row, so
        // their tops are equal.
        assertNotEquals(top(main, "Bread"), top(main, "Salary"));

        shadowOf(main).clickMenuItem(R.id.menu_toggle_view);
        TestBook.settle();
        assertEquals(2, columns(main, R.id.gridViewSearch));
        assertEquals(top(main, "Bread"), top(main, "Salary"));
        RecyclerView list = main.findViewById(R.id.gridViewSearch);
        // The toggle_view button in the list's first row switches entries back to one column.
        list.getChildAt(0).findViewById(R.id.toggle_view).performClick();
        TestBook.settle();
        assertEquals(1, columns(main, R.id.gridViewSearch));

        select(main.findViewById(R.id.bottom_navigation), R.id.menu_categories);
        // Categories keep their own layout and stay at one column until toggled in that section.
        assertEquals(1, columns(main, R.id.gridView));
        shadowOf(main).clickMenuItem(R.id.menu_toggle_view);
        TestBook.settle();
        assertEquals(2, columns(main, R.id.gridView));
        // The two modes are stored in separate preferences. The test pins their stored strings
        // after categories were toggled and entries were toggled back.
        assertEquals("20", PrefHelper.readPref(context, "pref_cat_mode"));
        assertEquals("10", PrefHelper.readPref(context, "pref_ent_mode"));
    }

    @Test
    public void job13_sortButtonOrdersTheEntries() {
        entry("Bread", food, 3.5, at(0, 2), "0", false);
        entry("Apple", food, 20, at(0, 3), "0", false);
        entry("Cheese", food, 7, at(0, 4), "0", false);
        MainActivity main = TestBook.startMain().get();
        // By default the newest date comes first: Cheese on day 4, Apple on day 3, Bread on day 2.
        assertEquals(Arrays.asList("Cheese", "Apple", "Bread"), names(main));

        sort(main, R.id.imageButtonSortAsc);
        assertEquals(Arrays.asList("Bread", "Apple", "Cheese"), names(main));
        sort(main, R.id.imageButtonSortValue);
        // By value the order is Apple 20, Cheese 7, Bread 3.50, largest first.
        assertEquals(Arrays.asList("Apple", "Cheese", "Bread"), names(main));
        sort(main, R.id.imageButtonSortAlphabetic);
        assertEquals(Arrays.asList("Apple", "Bread", "Cheese"), names(main));
        sort(main, R.id.imageButtonSortDesc);
        assertEquals(Arrays.asList("Cheese", "Apple", "Bread"), names(main));
    }

    @Test
    public void job14_searchPaneFiltersTheListAndCloseRestoresTheMonth() {
        // Bread gets the note bakery before it is saved. A second Bread lies one month back.
        Entry bread = unsaved("Bread", food, 3.5, at(0, 2), "1", false);
        bread.setNote("bakery");
        book.createEntry(bread);
        entry("Brie", food, 6, at(0, 3), "2", false);
        entry("Salary", pay, 1000, at(0, 1), "2", false);
        entry("Bread", food, 2, at(-1, 2), "1", false);
        MainActivity main = TestBook.startMain().get();

        shadowOf(main).clickMenuItem(R.id.menu_search);
        TestBook.settle();
        AutoCompleteTextView name = main.findViewById(R.id.editTextName);
        // The name suggestions list each name once, although Bread appears twice.
        assertEquals(Arrays.asList("Bread", "Brie", "Salary"), items(name.getAdapter()));
        name.setText("bre");
        search(main);
        // "bre" matches Bread but not Brie, and only this month's Bread. The headers stay hidden
        // while search results show.
        assertEquals(Arrays.asList("Total: -$3.50", "Single entries -$3.50", "Bread $3.50"), rows(main));
        assertEquals(View.GONE, main.findViewById(R.id.cardHeader).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.old_balance).getVisibility());

        main.findViewById(R.id.searchHeader).performClick();
        // The search-all switch hides the date fields, and both Breads are found across months.
        main.findViewById(R.id.switchSearchAll).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.dateBoxes).getVisibility());
        search(main);
        assertEquals(Arrays.asList("Bread", "Bread"), names(main));

        main.findViewById(R.id.searchHeader).performClick();
        name.setText("");
        ((TextView) main.findViewById(R.id.editTextNote)).setText("BAKE");
        search(main);
        assertEquals(Arrays.asList("Bread"), names(main));

        main.findViewById(R.id.searchHeader).performClick();
        ((TextView) main.findViewById(R.id.editTextNote)).setText("");
        // A second click turns search-all off again before the Pay chip narrows the results to
        // Salary.
        main.findViewById(R.id.switchSearchAll).performClick();
        chip(main, R.id.chipGroupCategory, "Pay").setChecked(true);
        search(main);
        assertEquals(Arrays.asList("Total: $1,000.00", "Single entries $1,000.00", "Salary $1,000.00"), rows(main));

        // Closing the search restores this month's list, by date newest first, and the card
        // header.
        main.findViewById(R.id.close).performClick();
        TestBook.settle();
        assertEquals(Arrays.asList("Brie", "Bread", "Salary"), names(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardHeader).getVisibility());
    }

    @Test
    public void job14_dateRangePersonChipAndTheAccountMenu() {
        entry("Bread", food, 3.5, at(0, 2), "1", false);
        Entry brie = unsaved("Brie", food, 6, at(0, 3), "2", false);
        brie.setPersonUuid("anna");
        book.createEntry(brie);
        entry("Cake", food, 8, at(-1, 2), "1", false);
        // Move is a transfer of 50 from account "2" into account "1".
        Entry transfer = unsaved("Move", food, 50, at(0, 4), "2", false);
        transfer.setIsTransfer(1);
        transfer.setAccountUuid2("1");
        book.createEntry(transfer);
        MainActivity main = TestBook.startMain().get();

        shadowOf(main).clickMenuItem(R.id.menu_search);
        TestBook.settle();
        main.findViewById(R.id.buttonDateStart).performClick();
        DatePickerDialog dialog = (DatePickerDialog) TestBook.latestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(at(-1, 1));
        // Starting the range on the first of last month brings Cake in. The list runs newest date
        // first.
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBook.settle();
        search(main);
        assertEquals(Arrays.asList("Move", "Brie", "Bread", "Cake"), names(main));

        main.findViewById(R.id.searchHeader).performClick();
        chip(main, R.id.chipGroupPerson, "Anna").setChecked(true);
        search(main);
        assertEquals(Arrays.asList("Brie"), names(main));
        // Back closes the search pane, and the list returns to this month only, without Cake.
        main.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        TestBook.settle();
        assertEquals(null, main.findViewById(R.id.searchPane));
        assertEquals(Arrays.asList("Move", "Brie", "Bread"), names(main));

        select(main.findViewById(R.id.bottom_navigation), R.id.menu_accounts);
        accountRow(main, "Cash").findViewById(R.id.buttonEditAcc).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with its search item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_search));
        TestBook.settle();
        assertEquals(R.id.menu_payments, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(chip(main, R.id.chipGroupAccount, "Cash").isChecked());
        search(main);
        // Filtering on Cash (account "1") lists both Move and Bread, yet the total is -3.50
        // because the transfer does not count.
        assertEquals(Arrays.asList("Total: -$3.50", "Single entries -$3.50", "Move $50.00", "Bread $3.50"), rows(main));
    }

    @Test
    public void job14_emptySearchMatchesAllAndAnUnparsableDateShowsItsMessage() {
        entry("Bread", food, 3.5, at(0, 2), "1", false);
        entry("Salary", pay, 1000, at(0, 1), "2", false);
        MainActivity main = TestBook.startMain().get();
        shadowOf(main).clickMenuItem(R.id.menu_search);
        TestBook.settle();
        // A search with every field empty matches every entry of the month.
        search(main);
        assertEquals(Arrays.asList("Bread", "Salary"), names(main));

        main.findViewById(R.id.searchHeader).performClick();
        ((TextView) main.findViewById(R.id.buttonDateEnd)).setText("someday");
        search(main);
        assertTrue(shown(main, "Unparseable date: \"someday\""));
    }

    @Test
    public void job25_entryListGroupsTotalsHelpCardSeparatorsAndSwipe() {
        PrefHelper.writePref(context, "pref_show_separator", true);
        EntryListAdapter.hintShown = false;
        entry("Bread", food, 3.5, at(0, 2), "0", false);
        entry("Salary", pay, 1000, at(0, 1), "0", false);
        entry("Rent", food, 500, at(-2, 3), "0", true);
        // With the choreographer paused, the loop steps time in 20 ms slices, up to 200 times,
        // until some row is pushed aside. Two further seconds must bring every row back to 0.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller = TestBook.startMain();
        MainActivity main = controller.get();
        float swing = 0;
        for (int i = 0; i < 200 && swing == 0; i++) {
            sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            swing = swing(main);
        }
        assertTrue(swing > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0f, swing(main), 0f);
        ShadowChoreographer.setPaused(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        // Single entries 996.50 plus recurring -500.00 give a total of 496.50. Rent recurs monthly
        // from two months back, so it shows this month.
        assertEquals(Arrays.asList("Total: $496.50", "Single entries $996.50", "Bread $3.50", "Salary $1,000.00",
                "Recurring entries -$500.00", "Rent $500.00"), rows(main));
        assertEquals(View.VISIBLE, row(main, "Rent").findViewById(R.id.recurring).getVisibility());
        assertEquals(View.INVISIBLE, row(main, "Bread").findViewById(R.id.recurring).getVisibility());
        // With the separator preference set, the list's first item decoration is a
        // SpacesItemDecoration.
        assertTrue(((RecyclerView) main.findViewById(R.id.gridViewSearch)).getItemDecorationAt(0) instanceof SpacesItemDecoration);

        View help = main.findViewById(R.id.layoutHelp2);
        assertEquals(View.VISIBLE, help.getVisibility());
        main.findViewById(R.id.buttonOK2).performClick();
        assertEquals(View.GONE, help.getVisibility());

        // The delete action sits in the row itself, and removal waits for the confirm dialog's
        // positive button.
        row(main, "Bread").findViewById(R.id.view_list_repo_action_delete).performClick();
        ((AlertDialog) TestBook.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBook.settle();
        assertEquals(Arrays.asList("Salary", "Rent"), names(main));

        controller.pause().stop().destroy();
        main = TestBook.startMain().get();
        // Dismissing the help card sticks across a restart of the activity.
        assertEquals(View.GONE, main.findViewById(R.id.layoutHelp2).getVisibility());
    }

    @Test
    public void job25_pagerRowsHaveAMenuInsteadOfSwipeActions() {
        PrefHelper.writePref(context, "use_bottom_navigation", false);
        entry("Bread", food, 3.5, at(0, 2), "0", false);
        MainActivity main = TestBook.startMain().get();
        View bread = row(main, "Bread");
        // Rows in pager mode have no swipe delete view. A popup menu with four items takes its
        // place.
        assertEquals(null, bread.findViewById(R.id.view_list_repo_action_delete));

        bread.findViewById(R.id.buttonMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(4, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete));
        ((AlertDialog) TestBook.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBook.settle();
        // After the only entry is deleted, the list keeps just its total row at 0.00.
        assertEquals(Arrays.asList("Total: $0.00"), rows(main));
    }

    // ---- helpers ----

    private void entry(String name, Category category, double value, Date date, String account, boolean monthly) {
        // Saves the entry at once; unsaved lets a test change fields before saving.
        book.createEntry(unsaved(name, category, value, date, account, monthly));
    }

    private static Entry unsaved(String name, Category category, double value, Date date, String account, boolean monthly) {
        Calendar end = Calendar.getInstance();
        end.setTime(date);
        end.add(Calendar.YEAR, 5);
        // Person "0" means no person. A monthly entry recurs until five years after its date, and
        // a single entry's end date is its own date.
        return new Entry(null, category.getUuid(), null, name, date, value, false, new Date(), account, "0",
                monthly, monthly ? end.getTime() : date, 1, Entry.MONTH, "", 0, null);
    }

    /** Noon on a day of the month that lies the given number of months from now. */
    private static Date at(int months, int day) {
        // Only the hour is set, so minutes, seconds and milliseconds keep the current clock's
        // values. For example, at(-1, 2) on the 20th of May gives the 2nd of April at noon.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTime();
    }

    private static String monthName(int months) {
        // Uses day 1 of the target month, then formats the full month name in the default locale.
        return new SimpleDateFormat("MMMM", Locale.getDefault()).format(at(months, 1));
    }

    private static void select(BottomNavigationView nav, int item) {
        // Setting the selected id runs the same listener a tap would.
        nav.setSelectedItemId(item);
        TestBook.settle();
    }

    private static void search(MainActivity main) {
        main.findViewById(R.id.btnSearch).performClick();
        TestBook.settle();
    }

    private static void sort(MainActivity main, int button) {
        RecyclerView list = main.findViewById(R.id.gridViewSearch);
        // The sort button lives in the list's first row. Its dialog holds the sort buttons.
        list.getChildAt(0).findViewById(R.id.sort).performClick();
        TestBook.latestDialog().findViewById(button).performClick();
        TestBook.settle();
    }

    private static Chip chip(Activity main, int group, String text) {
        ChipGroup chips = main.findViewById(group);
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip chip = (Chip) chips.getChildAt(i);
            if (chip.getText().toString().equals(text)) return chip;
        }
        // A missing chip fails the test with its text rather than with a null pointer.
        throw new AssertionError("no chip " + text);
    }

    private static View accountRow(Activity main, String name) {
        for (View row : all(main.findViewById(R.id.accounts))) {
            if (row.getId() == R.id.accountLayout && text(row, R.id.textViewAccountName).equals(name)) return row;
        }
        throw new AssertionError("no account " + name);
    }

    private static int columns(Activity main, int list) {
        // A RecyclerView with a GridLayoutManager is assumed. Its span count is the number of
        // columns.
        return ((GridLayoutManager) ((RecyclerView) main.findViewById(list)).getLayoutManager()).getSpanCount();
    }

    private static int top(Activity main, String name) {
        return row(main, name).getTop();
    }

    /** Rows of the entry list as the screen shows them: "name amount". */
    private static List<String> rows(Activity main) {
        RecyclerView list = main.findViewById(R.id.gridViewSearch);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Total rows fill textViewTotalLabel and textViewTotal; entry rows fill textViewName
            // and textViewSum. Missing views give "", so a total row reads "Total: -$3.50" and an
            // entry row reads "Bread $3.50".
            rows.add((text(row, R.id.textViewTotalLabel).trim() + text(row, R.id.textViewName)) + " "
                    + text(row, R.id.textViewTotal) + text(row, R.id.textViewSum));
        }
        return rows;
    }

    /** Names of the entry rows only. */
    private static List<String> names(Activity main) {
        RecyclerView list = main.findViewById(R.id.gridViewSearch);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only entry rows have textViewSum, so total and group rows are skipped.
            if (row.findViewById(R.id.textViewSum) != null) names.add(text(row, R.id.textViewName));
        }
        return names;
    }

    private static View row(Activity main, String name) {
        RecyclerView list = main.findViewById(R.id.gridViewSearch);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.textViewSum) != null && text(row, R.id.textViewName).equals(name)) return row;
        }
        // The failure message lists every visible row, to show what was there instead.
        throw new AssertionError("no row " + name + " in " + rows(main));
    }

    /** How far the rows of the entry list are pushed aside, the most of any row. */
    private static float swing(Activity main) {
        RecyclerView list = main.findViewById(R.id.gridViewSearch);
        float most = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.itemLayout);
            // Takes the largest absolute translationX over the visible rows, so a swing to either
            // side counts.
            if (row != null) most = Math.max(most, Math.abs(row.getTranslationX()));
        }
        return most;
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        // Uses each item's String.valueOf, its toString, so suggestions compare as plain names.
        for (int i = 0; i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }

    private static void assertCard(Activity main, int card, String title, String value, String previous) {
        View view = main.findViewById(card);
        // Each card has a title, value, a fixed "Previous month" label and the previous value.
        assertEquals(Arrays.asList(title, value, "Previous month", previous),
                Arrays.asList(text(view, R.id.title), text(view, R.id.value), text(view, R.id.title2), text(view, R.id.value2)));
    }

    private static int arrow(ImageView image) {
        // Returns the resource id the image's drawable was created from, to compare with the arrow
        // drawables.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        TextView t = view.findViewById(id);
        // Returns "" when the view has no such child. The Activity overload does not fall back
        // this way.
        return t == null ? "" : t.getText().toString();
    }

    /** Whether a visible text on the screen equals the given one. */
    private static boolean shown(Activity main, String wanted) {
        for (View view : all(main.getWindow().getDecorView())) {
            // isShown also requires every ancestor to be visible, so text on hidden panes does not
            // count.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(wanted)) return true;
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pre-order list of the view and all its descendants, starting with the view itself.
     */
    private static List<View> all(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }
}

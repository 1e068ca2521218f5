/*
 * Robolectric tests that open the settings from MainActivity's drawer and change preferences by
 * tapping rows of the real preference list and its dialogs. Each test then returns to a restarted
 * MainActivity and checks the screen, the book or the stored preferences. openSettings must run
 * before tap, choose or pick, because those read the settings and fragment fields it sets.
 * backToMain replaces main with the restarted activity, so later lookups reach the new screen.
 * awhile sends the app to the background long enough for the PIN lock, and texts gathers visible
 * strings for checks of the screen.
 */
package de.torteria.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 14: the settings screen (SettingsActivity with SettingsFragment, opened from the drawer's menu_settings) and the PIN lock.
 * Util is instrumented so that its PIN clock (System.currentTimeMillis) is the device clock the looper advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "de.torteria.app.Util", qualifiers = "w411dp-h891dp")
public class SettingsJobsTest {
    /**
     * Controller of the MainActivity now on screen. backToMain and
     * periodStartDayMigratedFromTheOldKey swap in a new instance, so read it again after any
     * restart instead of keeping an earlier get().
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by openSettings and torn down by backToMain, so every visit to the settings needs a
     * fresh openSettings.
     */
    private ActivityController<SettingsActivity> settings;
    /**
     * SettingsFragment is a framework fragment under android.R.id.content, found through
     * getFragmentManager. pick and the tests read ListPreferences and summaries from it.
     */
    private SettingsFragment fragment;

    /**
     * Seeds a budget of 100 and 30 spent today. These give the $70.00 remaining in
     * displayPreferences and the -30 month end in transferBalance.
     */
    @Before
    public void setUp() {
        MyDataSource book = TestBook.book();
        book.initAccounts(TestBook.context());
        Category food = TestBook.category(book, "Food", true, 100);
        TestBook.entry(book, "Bread", food, 30, new Date());
        book.close();
        main = TestBook.startMain();
    }

    /** The drawer's menu_settings, then the SettingsActivity it starts. */
    private void openSettings() {
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        // Acts like tapping the drawer item. MainActivity starts the settings for a result, so the
        // intent is taken from the for-result list.
        drawer.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Pausing and stopping main mirrors Android covering it with the settings, so the later
        // result reaches a stopped activity.
        main.pause().stop();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Lets work posted by the new activity finish before the fragment is looked up.
        TestBook.settle();
        fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key. */
    private void tap(String key) {
        ListView list = settings.get().findViewById(android.R.id.list);
        Adapter adapter = list.getAdapter();
        // Walks the adapter of the preference ListView and clicks, without a view, the row whose
        // Preference key matches. Items that are not Preferences never match.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                TestBook.settle();
                return;
            }
        }
        // A key that is not among the list's rows fails the test and names the key, instead of
        // silently clicking nothing.
        throw new AssertionError("no preference " + key);
    }

    /** Taps the list preference with this key and picks the entry of this value in its dialog. */
    private void choose(String key, String value) {
        tap(key);
        pick(key, value);
    }

    private void pick(String key, String value) {
        // findIndexOfValue searches the entry values, whose order matches the dialog rows. A
        // stored value such as "15" therefore becomes the row to click.
        int index = ((ListPreference) fragment.findPreference(key)).findIndexOfValue(value);
        ((android.app.AlertDialog) TestBook.latestDialog()).getListView().performItemClick(null, index, index);
        TestBook.settle();
    }

    /** Leaves the settings (up arrow unless they closed themselves); MainActivity gets the result and restarts itself. */
    private void backToMain() {
        // Confirming a theme and delete everything both finish the settings themselves, so only a
        // settings screen still open needs the up arrow.
        if (!settings.get().isFinishing()) {
            shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        }
        settings.pause().stop().destroy();
        // The request intent names SettingsActivity so Robolectric can match it to the earlier
        // startActivityForResult. No data is sent, and MainActivity answers by starting a new copy
        // of itself.
        shadowOf(main.get()).receiveResult(new Intent(main.get(), SettingsActivity.class), Activity.RESULT_CANCELED, null);
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        // The old activity is destroyed before its replacement is built, as a restart would do.
        main.destroy();
        main = Robolectric.buildActivity(MainActivity.class, restart).setup();
        TestBook.settle();
    }

    /** The app goes to the background for longer than the PIN timeout and comes back. */
    private void awhile() {
        main.pause().stop();
        // 31 seconds of looper time move the clock that the instrumented Util reads, so the
        // resumed activity sees the app as away long enough to lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // restart() runs the onRestart path of an activity that comes back from the background.
        main.restart().start().resume();
        TestBook.settle();
    }

    /** The text of the message box on top, closed with its OK. */
    private static String answer() {
        AlertDialog box = (AlertDialog) TestBook.latestDialog();
        String text = ((TextView) box.findViewById(android.R.id.message)).getText().toString();
        // Clicking OK closes the box, so the next latestDialog check starts from the dialog
        // beneath it.
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBook.settle();
        return text;
    }

    private static List<String> texts(View view, List<String> into) {
        // GONE and INVISIBLE views are skipped together with all their children. The rest are
        // collected depth-first in layout order, which the Income/Expenses indexOf comparison
        // relies on. Buttons count as TextViews.
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    private List<String> mainTexts() {
        return texts(main.get().getWindow().getDecorView(), new ArrayList<String>());
    }

    @Test
    public void pinLock() {
        openSettings();
        tap("pin_settings");
        Dialog pinSettings = TestBook.latestDialog();
        CheckBox enable = pinSettings.findViewById(R.id.checkBoxEnable);
        EditText pin1 = pinSettings.findViewById(R.id.editTextPin1);
        EditText pin2 = pinSettings.findViewById(R.id.editTextPin2);
        // Unchecked at first because no PIN is stored yet.
        assertFalse(enable.isChecked());
        enable.performClick();
        // Robolectric offers no fingerprint hardware, so after enabling the PIN the fingerprint
        // option stays disabled.
        assertFalse("no fingerprint sensor", pinSettings.findViewById(R.id.checkBoxFingerprint).isEnabled());

        // OK with both fields empty is refused with a message box, which answer reads and closes.
        pinSettings.findViewById(R.id.buttonOK).performClick();
        assertEquals("Please enter a PIN.", answer());
        pin1.setText("1234");
        pin2.setText("4321");
        pinSettings.findViewById(R.id.buttonOK).performClick();
        // Mismatched PINs clear the first field and store nothing, as the null pref shows.
        assertEquals("The PINs do not match.", answer());
        assertEquals("", pin1.getText().toString());
        assertNull(PrefHelper.readPref(TestBook.context(), "pref_pin"));

        pin1.setText("1234");
        pin2.setText("1234");
        // Matching PINs close the dialog and store the PIN itself as the pref_pin string.
        pinSettings.findViewById(R.id.buttonOK).performClick();
        assertFalse(pinSettings.isShowing());
        assertEquals("1234", PrefHelper.readPref(TestBook.context(), "pref_pin"));
        backToMain();
        // Coming straight back from the settings does not lock, since almost no time has passed in
        // the background.
        assertFalse("back at once: no PIN asked", TestBook.latestDialog().isShowing());

        awhile();
        Dialog lock = TestBook.latestDialog();
        assertTrue(lock.isShowing());
        EditText entered = lock.findViewById(R.id.pin_check_edit);
        entered.setText("1111");
        ((AlertDialog) lock).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong PIN leaves the lock open and puts an error on the field instead of showing a
        // message box.
        assertTrue("a wrong PIN keeps the lock", lock.isShowing());
        assertEquals("Wrong PIN.", entered.getError().toString());
        entered.setText("1234");
        ((AlertDialog) lock).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(lock.isShowing());

        openSettings();
        tap("pin_settings");
        pinSettings = TestBook.latestDialog();
        // Reopening the PIN settings presets the stored PIN in the first field.
        assertEquals("1234", ((EditText) pinSettings.findViewById(R.id.editTextPin1)).getText().toString());
        // Unchecking enable and confirming removes pref_pin, after which a long absence shows no
        // lock.
        pinSettings.findViewById(R.id.checkBoxEnable).performClick();
        pinSettings.findViewById(R.id.buttonOK).performClick();
        assertNull(PrefHelper.readPref(TestBook.context(), "pref_pin"));
        backToMain();
        awhile();
        assertFalse("no PIN, no lock", TestBook.latestDialog().isShowing());
    }

    @Test
    public void theme() {
        openSettings();
        tap("pref_material_theme3");
        // ThemeDialog is a support fragment added under the tag "Test". It therefore lives in the
        // AppCompat fragment manager, not in the framework one that holds SettingsFragment.
        ThemeDialog dialog = (ThemeDialog) settings.get().getSupportFragmentManager().findFragmentByTag("Test");
        ViewPager pager = dialog.getView().findViewById(R.id.pager);
        StringBuilder pages = new StringBuilder();
        // Each title is followed by a space, hence the trailing space of the expected string.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) pages.append(pager.getAdapter().getPageTitle(i)).append(' ');
        assertEquals("Light Dark White Amoled Blue ", pages.toString());

        pager.setCurrentItem(1);
        TestBook.settle();
        // FragmentPagerAdapter tags each page with "android:switcher:", the pager id and the
        // position, so position 1 is the Dark page.
        Fragment dark = dialog.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        // Each spinner is the first child of its container layout.
        Spinner primary = (Spinner) ((ViewGroup) dark.getView().findViewById(R.id.layoutSpinner1)).getChildAt(0);
        Spinner accent = (Spinner) ((ViewGroup) dark.getView().findViewById(R.id.layoutSpinner2)).getChildAt(0);
        // Position 5 of the primary list and 12 of the accent list are the picks that the checks
        // below expect as red_700 and green_600.
        primary.setSelection(5);
        accent.setSelection(12);
        TestBook.settle();
        dialog.getView().findViewById(R.id.buttonOk).performClick();
        TestBook.settle();
        // Confirming the theme finishes the settings so that MainActivity restarts with it.
        // backToMain then skips the up arrow.
        assertTrue("the settings close for the restart", settings.get().isFinishing());

        backToMain();
        assertEquals(ThemeSetter.Theme.DARK, ThemeSetter.getTheme(main.get()));
        TypedValue value = new TypedValue();
        main.get().getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // isLightTheme resolves to 0, that is false, under the dark base theme.
        assertEquals("dark base theme", 0, value.data);
        main.get().getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        assertEquals(main.get().getResources().getColor(R.color.red_700), value.data);
        main.get().getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        assertEquals(main.get().getResources().getColor(R.color.green_600), value.data);
    }

    @Test
    public void currency() {
        openSettings();
        tap("currency");
        // The dialog lists one row for each currency the JVM knows.
        assertEquals(Currency.getAvailableCurrencies().size(),
                ((android.app.AlertDialog) TestBook.latestDialog()).getListView().getAdapter().getCount());
        pick("currency", "EUR");
        assertEquals("EUR", PrefHelper.readPref(TestBook.context(), "currency"));
        // The chosen entry shows the symbol, a dash and the display name.
        assertEquals("€ - Euro", ((ListPreference) fragment.findPreference("currency")).getEntry());

        backToMain();
        List<String> texts = mainTexts();
        // Every visible amount on the restarted main screen uses the new symbol, and no dollar
        // sign is left.
        assertTrue(texts.toString(), texts.toString().contains("€"));
        assertFalse(texts.toString(), texts.toString().contains("$"));
    }

    /**
     * Returns the balance stored for account "0" at the first day of the month that lies the given
     * number of months ahead. It returns NaN when no row exists; NaN fails any assertEquals with a
     * delta, so a missing row is never read as 0.
     */
    private double start(MyDataSource book, int months) {
        DateHelper month = new DateHelper(TestBook.context());
        month.addMonth(months);
        MonthStart start = book.getMonthStart("0", month.getFirstOfMonthWithoutOffset());
        return start == null ? Double.NaN : start.getBalance();
    }

    private void tapTransferBalance() {
        tap("transfer_balance");
        // The fragment holds its running transfer task in mTransferBalanceTask and clears the
        // field when the task ends. Settling up to 300 times waits for that, and the null check
        // fails a task that never finishes.
        for (int i = 0; i < 300 && fragment.mTransferBalanceTask != null; i++) TestBook.settle();
        assertNull(fragment.mTransferBalanceTask);
    }

    @Test
    public void transferBalance() {
        // A manually changed start of 500, two months ahead, must survive every recalculation.
        MyDataSource book = TestBook.book();
        DateHelper later = new DateHelper(TestBook.context());
        later.addMonth(2);
        MonthStart manual = new MonthStart();
        manual.setUuidAccount("0");
        manual.setMonth(later.getFirstOfMonthWithoutOffset());
        manual.setBalance(500);
        manual.setManuallyChanged(true);
        manual.setChanged(new Date());
        book.createMonthStart(manual);

        openSettings();
        tapTransferBalance();
        // The preference defaults to true, so the first tap switches the transfer off.
        assertFalse(PrefHelper.readPrefBool(TestBook.context(), "transfer_balance", true));
        // The second tap switches it on. This month's 30 spent with no income leave -30 as next
        // month's start. The manual 500 stays, and later months carry 500 on because they hold no
        // entries, up to a year ahead.
        tapTransferBalance();
        assertEquals("end of this month", -30, start(book, 1), 0.001);
        assertEquals("manual start kept", 500, start(book, 2), 0.001);
        assertEquals(500, start(book, 3), 0.001);
        assertEquals(500, start(book, 12), 0.001);

        // Switched off again, the computed starts drop to 0, while the manually changed start
        // keeps 500.
        tapTransferBalance();
        assertEquals(0, start(book, 1), 0.001);
        assertEquals("manual start kept", 500, start(book, 2), 0.001);
        assertEquals(0, start(book, 3), 0.001);
        book.close();
    }

    @Test
    public void displayPreferences() {
        MyDataSource book = TestBook.book();
        // An income category with no budget gives the main screen an Income section to order
        // against Expenses.
        TestBook.category(book, "Salary", false, 0);
        book.close();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.cardHeader).getVisibility());
        openSettings();
        // Each tap flips a checkbox preference from its default.
        tap("use_bottom_navigation");
        tap("show_rest");
        tap("income_above_expense");
        tap("pref_entry_grouping");
        // The stored value "15" shows as "16" in the summary. The main screen then spans from a
        // 16th to a 15th.
        choose("pref_offset1", "15");
        assertEquals("16", fragment.findPreference("pref_offset1").getSummary().toString());

        backToMain();
        List<String> texts = mainTexts();
        assertEquals(View.GONE, main.get().findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tabLayout).getVisibility());
        boolean span = false;
        // Dates show as month/day/year, with day 16 at the start of the span and day 15 at its
        // end.
        for (String text : texts) span |= text.matches("\\d+/16/\\d+ - \\d+/15/\\d+");
        assertTrue(texts.toString(), span);
        assertTrue(texts.indexOf("Income") < texts.indexOf("Expenses"));
        assertTrue(texts.contains("Remaining"));
        // With show_rest on, the remaining budget of 100 - 30 = 70 appears in dollars.
        assertTrue(texts.contains("$70.00"));
        assertFalse(texts.contains("Single entries"));

        openSettings();
        // The second round turns bottom navigation back on and the card header off, and the
        // old_balance view then shows.
        tap("use_bottom_navigation");
        tap("use_card_header");
        backToMain();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.cardHeader).getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.old_balance).getVisibility());
    }

    @Test
    public void settingsMenu() {
        MyDataSource book = TestBook.book();
        // Old and its entry are created and then Old is deleted. This gives one deleted category
        // out of two, and recovery must bring the entry back too.
        Category old = TestBook.category(book, "Old", true, 0);
        Entry oldEntry = TestBook.entry(book, "Old entry", old, 5, new Date());
        book.deleteCategory(old);
        openSettings();

        shadowOf(settings.get()).clickMenuItem(R.id.debug_info);
        // The debug toast starts with the count of all categories, Food and Old, and then the
        // count of deleted ones.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Categories: 2 - Del: 1"));

        shadowOf(settings.get()).clickMenuItem(R.id.recover_category);
        TestBook.settle();
        // Recover shows a toast with the deleted names and a dialog listing them.
        assertEquals("Old", ShadowToast.getTextOfLatestToast());
        ListView deleted = findList(TestBook.latestDialog().getWindow().getDecorView());
        assertEquals(1, deleted.getAdapter().getCount());
        // Tapping the only row restores the category and its entry, leaving no deleted category
        // and no deleted entry.
        deleted.performItemClick(null, 0, 0);
        TestBook.settle();
        assertEquals(0, book.getDeletedCategories().size());
        assertEquals(0, book.getDeletedCount("entries"));

        shadowOf(settings.get()).clickMenuItem(R.id.delete_everything);
        AlertDialog question = (AlertDialog) TestBook.latestDialog();
        assertEquals("Delete all data? This cannot be undone.", ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // Cancelling keeps both categories.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestBook.settle();
        assertEquals(2, book.getCount("categories"));
        shadowOf(settings.get()).clickMenuItem(R.id.delete_everything);
        ((AlertDialog) TestBook.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBook.settle();
        // Confirming empties categories and entries and finishes the settings.
        assertEquals(0, book.getCount("categories"));
        assertEquals(0, book.getCount("entries"));
        assertTrue(settings.get().isFinishing());
        book.close();

        backToMain();
        assertTrue("the first start again", texts(TestBook.latestDialog().getWindow().getDecorView(), new ArrayList<String>())
                .contains("Create the default categories?"));
    }

    @Test
    public void periodStartDayMigratedFromTheOldKey() {
        // Only the old key is written. The start moves it to pref_offset1 and restarts itself, so
        // the screen under test is the second MainActivity.
        PrefHelper.writePref(TestBook.context(), "pref_offset", 25);
        main = TestBook.startMain();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        TestBook.settle();
        boolean span = false;
        // The old value 25 turns into a period from a 6th to a 5th, and the summary shows "6".
        for (String text : mainTexts()) span |= text.matches("\\d+/6/\\d+ - \\d+/5/\\d+");
        assertTrue(mainTexts().toString(), span);

        openSettings();
        assertEquals("6", fragment.findPreference("pref_offset1").getSummary().toString());
        tap("pin_settings");
        assertTrue("the screen is wired up", TestBook.latestDialog().findViewById(R.id.checkBoxEnable).isShown());
    }

    private static ListView findList(View view) {
        // Depth-first search for the first ListView, or null when the tree holds none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

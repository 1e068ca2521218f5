/*
 * Robolectric tests that drive the main screen and the entry screen with clicks to create, rename
 * and delete accounts and persons, set and carry over start balances, and check the figures in the
 * accounts section. Each test first seeds the database through TestBook.book() and closes it
 * before any activity starts. It then acts through the helpers at the bottom, which find rows by
 * their shown name and fields in the topmost dialog. settle() follows navigation so posted work
 * finishes before the next assertion. Two tests reopen the book at the end to check what was
 * stored.
 */
package de.torteria.app;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static de.torteria.app.CategoryJobsTest.answer;
import static de.torteria.app.CategoryJobsTest.find;
import static de.torteria.app.TestBook.settle;
import static de.torteria.app.CategoryJobsTest.started;
import static de.torteria.app.CategoryJobsTest.text;
import static de.torteria.app.CategoryJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 33-38: creating accounts and persons, the accounts section, start balances, renaming and deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class AccountPersonJobsTest {
    /**
     * Passed to answer to press the confirm button of the dialog on top.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;

    /**
     * Savings is checked in the list at once; Anna and the two names made through the entry
     * screen's popup menus are checked only in the database at the end.
     */
    @Test
    public void createAccountAndPersonFromTheFabAndTheEntryScreen() {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Food", true, 0);
        book.close();
        MainActivity main = accounts();
        main.findViewById(R.id.fab_account).performClick();
        type("Savings");
        answer(OK);
        assertTrue(names(main).contains("Savings"));
        main.findViewById(R.id.fab_person).performClick();
        type("Anna");
        answer(OK);

        // The entry screen is reached through the toggle button; settle lets the start go through
        // before started fetches it.
        main.findViewById(R.id.fab_toggle).performClick();
        settle();
        EntryActivity entry = started(main, EntryActivity.class);
        entry.findViewById(R.id.buttonEditAcc).performClick();
        choose(R.id.menu_new);
        type("Travel");
        answer(OK);
        entry.findViewById(R.id.buttonEditPerson).performClick();
        choose(R.id.menu_new);
        type("Ben");
        answer(OK);

        // The book is reopened here because the saved rows, not the screen, are what this test
        // checks.
        book = TestBook.book();
        List<String> accounts = new ArrayList<>(), persons = new ArrayList<>();
        for (Account account : book.getAllAccounts()) accounts.add(account.getName());
        for (PersonItem person : book.getAllPersons()) persons.add(person.getName());
        book.close();
        assertTrue(accounts.toString(), accounts.contains("Savings") && accounts.contains("Travel"));
        assertTrue(persons.toString(), persons.contains("Anna") && persons.contains("Ben"));
    }

    @Test
    public void accountsSectionShowsStartTodayAndEndOfMonth() {
        DateHelper month = new DateHelper(TestBook.context());
        // last lies one hour before the month's end, so the salary entry stays inside the current
        // month.
        Date first = month.getFirstOfCurrentMonth(), last = new Date(month.getEndOfMonth() - 3600000);
        MyDataSource book = TestBook.book();
        book.initAccounts(TestBook.context());
        Category food = TestBook.category(book, "Food", true, 0);
        Category pay = TestBook.category(book, "Salary", false, 0);
        // Cash (account "1") starts at 100. Minus 30 food, minus the 10 moved to account "2", plus
        // 50 salary gives 110 at month end. Before the salary date, today shows 100 - 30 - 10 =
        // 60.
        start(book, "1", first, 100);
        book.createEntry(entry(food, 30, first, "1", "0", null));
        book.createEntry(entry(null, 10, first, "1", "0", "2"));
        book.createEntry(entry(pay, 50, last, "1", "0", null));
        book.createEntry(entry(food, 20, first, "3", "0", null));
        book.close();
        MainActivity main = accounts();

        View cash = account(main, "Cash");
        assertEquals("$100.00", text(cash, R.id.tvStartOfMonth));
        assertEquals(last.getTime() <= month.getToday() ? "$110.00" : "$60.00", text(cash, R.id.tvToday));
        assertEquals("$110.00", text(cash, R.id.tvEndOfMonth));
        // The start balance was stored with setManuallyChanged(true), and such a value is expected
        // in bold italic.
        assertEquals(Typeface.BOLD_ITALIC, ((TextView) cash.findViewById(R.id.tvStartOfMonth)).getTypeface().getStyle());
        // The 10 moved out of Cash arrives here, so this account ends the month at 10.
        assertEquals("$10.00", text(account(main, "Checking account"), R.id.tvEndOfMonth));
        TextView card = account(main, "Credit card").findViewById(R.id.tvToday);
        assertEquals("-$20.00", card.getText().toString());
        // A negative balance, here the 20 spent from account "3", is shown in the expense color.
        assertEquals(Util.getColorExpense(main), card.getCurrentTextColor());
    }

    @Test
    public void renameSetStartBalanceAndCarryOver() {
        DateHelper month = new DateHelper(TestBook.context());
        MyDataSource book = TestBook.book();
        book.initAccounts(TestBook.context());
        book.createEntry(entry(TestBook.category(book, "Food", true, 0), 30, month.getFirstOfCurrentMonth(), "1", "0", null));
        book.close();
        MainActivity main = accounts();

        account(main, "Cash").performClick();
        field(0).setText("Wallet");
        field(1).setText("250");
        button("+/-").performClick();
        assertEquals("-250", field(1).getText().toString());
        answer(OK);
        View wallet = account(main, "Wallet");
        assertEquals("-$250.00", text(wallet, R.id.tvStartOfMonth));
        assertEquals("-$280.00", text(wallet, R.id.tvEndOfMonth));

        // Moves the section one month ahead; settle lets it redraw before the start is read.
        main.findViewById(R.id.next_month).performClick();
        settle();
        assertEquals("-$280.00", text(account(main, "Wallet"), R.id.tvStartOfMonth));
        account(main, "Wallet").performClick();
        field(1).setText("5");
        answer(OK);
        assertEquals("$5.00", text(account(main, "Wallet"), R.id.tvStartOfMonth));
        account(main, "Wallet").performClick();
        // Carrying over replaces the hand-set 5 with last month's end and drops the bold italic
        // mark, which the NORMAL style below confirms.
        button("Carry over last month's balance").performClick();
        settle();
        TextView start = account(main, "Wallet").findViewById(R.id.tvStartOfMonth);
        assertEquals("-$280.00", start.getText().toString());
        assertEquals(Typeface.NORMAL, start.getTypeface().getStyle());

        account(main, "Wallet").performClick();
        field(1).setText("lots");
        answer(OK);
        assertEquals("$0.00", text(account(main, "Wallet"), R.id.tvStartOfMonth));
    }

    @Test
    public void deleteAccountAndPersonRenamePerson() {
        MyDataSource book = TestBook.book();
        book.initAccounts(TestBook.context());
        book.initPersons(TestBook.context());
        book.createPerson(new PersonItem("anna", "Anna"));
        book.createEntry(entry(TestBook.category(book, "Food", true, 0), 30, new Date(), "1", "anna", null));
        book.close();
        MainActivity main = accounts();

        // The "No account" row must offer no delete item, so only Cash is deleted below.
        account(main, "No account").findViewById(R.id.buttonEditAcc).performClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_delete));
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        account(main, "Cash").findViewById(R.id.buttonEditAcc).performClick();
        choose(R.id.menu_delete);
        answer(OK);
        assertFalse(names(main).toString(), names(main).contains("Cash"));

        main.findViewById(R.id.menu_reports).performClick();
        settle();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        settle();
        person(main, "Anna").performClick();
        type("Annie");
        answer(OK);
        person(main, "Annie").findViewById(R.id.buttonDeletePerson).performClick();
        answer(OK);
        assertEquals("[]", texts(main.findViewById(R.id.persons)).toString());

        // With Cash and Anna deleted, the entry's account and person both fall back to "0".
        book = TestBook.book();
        Entry entry = book.getAllEntries().get(0);
        assertEquals("0", entry.getAccountUuid());
        assertEquals("0", entry.getPersonUuid());
        book.close();
    }

    // ---- hands and eyes ----

    /** MainActivity started, its accounts section chosen in the bottom bar. */
    private static MainActivity accounts() {
        MainActivity main = TestBook.startMain().get();
        main.findViewById(R.id.menu_accounts).performClick();
        settle();
        return main;
    }

    /**
     * A non-null account2 also sets the count after the empty string to 1; with no second account
     * it is 0. A null category is passed on as a null category uuid.
     */
    private static Entry entry(Category category, double value, Date date, String account, String person, String account2) {
        return new Entry(null, category == null ? null : category.getUuid(), null, "Entry", date, value, false, new Date(),
                account, person, false, date, 1, Entry.MONTH, "", account2 == null ? 0 : 1, account2);
    }

    /**
     * Stores a start balance marked as set by hand, which the accounts section shows in bold
     * italic.
     */
    private static void start(MyDataSource book, String account, Date month, double balance) {
        MonthStart start = new MonthStart();
        start.setUuidAccount(account);
        start.setMonth(month);
        start.setBalance(balance);
        start.setChanged(new Date());
        start.setManuallyChanged(true);
        book.createMonthStart(start);
    }

    private static View account(MainActivity main, String name) {
        // Returns the accountLayout inside the matching row, the view whose click opens the
        // account's dialog.
        return row(main.findViewById(R.id.accounts), R.id.textViewAccountName, name).findViewById(R.id.accountLayout);
    }

    private static View person(MainActivity main, String name) {
        return row(main.findViewById(R.id.persons), R.id.textViewPersonName, name);
    }

    /**
     * Matches the name exactly. On a miss it fails with every shown name, so a wrong expectation
     * shows what was there.
     */
    private static View row(ViewGroup rows, int nameId, String name) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.equals(text(rows.getChildAt(i), nameId))) return rows.getChildAt(i);
        throw new AssertionError("no " + name + " in " + texts(rows));
    }

    private static List<String> names(MainActivity main) {
        // The names of all rows in the accounts list, read through the shared texts helper.
        return texts(main.findViewById(R.id.accounts));
    }

    /** Types into the first field of the dialog on top. */
    private static void type(String text) {
        field(0).setText(text);
    }

    /** The n-th field or the button with this label in the dialog on top. */
    private static <T extends View> T field(Class<T> type, int n, String label) {
        // Fields and buttons are looked up only among the siblings of the dialog's first EditText,
        // so views outside that container are never found.
        ViewGroup box = (ViewGroup) find(TestBook.latestDialog().getWindow().getDecorView(), EditText.class).getParent();
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            // Without a label, n counts down over views of the asked type; field(1) skips the
            // first EditText (n goes 1 to 0) and returns the second. With a label, n is ignored
            // and the text must match exactly.
            if (type.isInstance(child) && (label == null ? n-- == 0 : label.equals(((TextView) child).getText().toString())))
                return type.cast(child);
        }
        throw new AssertionError("no " + label);
    }

    private static EditText field(int n) {
        return field(EditText.class, n, null);
    }

    private static Button button(String label) {
        // A button in the same container, found by its exact label.
        return field(Button.class, 0, label);
    }

    /** Chooses the item of the popup menu just opened. */
    private static void choose(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        // Calls the popup's click listener directly with the chosen item, as a tap on it would;
        // settle then runs whatever the choice posted, such as opening a dialog.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        settle();
    }
}

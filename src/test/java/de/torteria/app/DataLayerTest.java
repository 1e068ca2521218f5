/*
 * Exercises the book's stored data on Robolectric's SQLite through MyDataSource, Saldo and the
 * backup reader. The cases cover entries, recurring entries, monthly sums, month budgets, month
 * starts and their carry-forward, deletion and recovery, backup files, the serialized entry format
 * and the database upgrade. Each test gets an opened book with initialized accounts and persons
 * from setUp, and tearDown closes it. Private helpers build entries, budgets and month starts with
 * fixed defaults. The date helpers pin dates to noon of a chosen day, relative to the current
 * month.
 */
package de.torteria.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book's data rules the jobs rest on, through MyDataSource and Saldo on Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The book is replaced in every setUp. The context is the same for all tests and is passed to
     * the calls that need one.
     */
    private final Context context = TestBook.context();
    private MyDataSource book;

    @Before
    public void setUp() {
        book = TestBook.book();
        // The tests refer to the accounts set up here by the uuids "1" and "2".
        book.initAccounts(context);
        book.initPersons(context);
    }

    @After
    public void tearDown() {
        book.close();
    }

    @Test
    public void entryIsCreatedReadUpdatedAndSoftDeleted() {
        // The category's uuid is its name, so "Food" is used where a category uuid is expected.
        Category food = TestBook.category(book, "Food", true, 300);
        DateHelper now = month(0);
        Entry created = TestBook.entry(book, "Bread", food, 2.5, day(now, 1));

        Entry read = book.getEntry(created.getUuid());
        assertEquals("Bread", read.getName());
        assertEquals(2.5, read.getValue(), 0);
        assertEquals(day(now, 1), read.getDate());
        assertEquals("Food", read.getCategoryUuid());
        assertFalse(read.isDeleted());

        read.setName("Rolls");
        read.setValue(3);
        read.setAccountUuid("1");
        // The month's list and the category sum follow the update: the sum becomes the new value,
        // 3.
        book.updateEntry(read, false);
        assertEquals("[Rolls]", names(book.getThisMonthsEntries(now)));
        assertEquals("1", book.getEntry(created.getUuid()).getAccountUuid());
        assertEquals(3, book.getSumForCategory("Food", now), 0);

        // Deleting marks the entry rather than removing it. It can still be read by uuid, but it
        // leaves the month's list and the sum.
        book.deleteEntry(read);
        assertTrue(book.getEntry(created.getUuid()).isDeleted());
        assertEquals("[]", names(book.getThisMonthsEntries(now)));
        assertEquals(0, book.getSumForCategory("Food", now), 0);
    }

    @Test
    public void recurringEntriesShowInEachMonthTheyHitUntilTheirEnd() {
        Category food = TestBook.category(book, "Food", true, 300);
        Date rentStart = day(month(0), 5);
        // Rent repeats monthly from the 5th of this month to the 5th two months ahead, so it falls
        // in months 0, 1 and 2.
        recurring("Rent", food, 500, rentStart, Entry.MONTH, day(month(2), 5));
        // weekly from eight days before next month: twice this month, once next month
        Date clubStart = day(month(1), -7);
        Calendar end = Calendar.getInstance();
        end.setTime(clubStart);
        // The end is two weeks after the start, so the weekly entry has three dates: start, start
        // + 7 and start + 14.
        end.add(Calendar.DATE, 14);
        recurring("Club", food, 10, clubStart, Entry.WEEK, end.getTime());

        // Nothing falls in the month before either start.
        assertEquals("[]", names(book.getThisMonthsEntries(month(-1))));
        assertEquals("[Club, Club, Rent]", names(book.getThisMonthsEntries(month(0))));
        ArrayList<Entry> next = book.getThisMonthsEntriesForCategory("Food", month(1));
        assertEquals("[Club, Rent]", names(next));
        for (Entry e : next)
            assertEquals(e.getName().equals("Rent") ? day(month(1), 5) : day(month(1), 7), e.getDateInCurrentMonth());
        // Next month's sum is one Rent and one Club: 500 + 10 = 510.
        assertEquals(510, book.getSumForCategory("Food", month(1)), 0);
        assertEquals("[Rent]", names(book.getThisMonthsEntries(month(2))));
        // Rent ends on the 5th of month 2, so month 3 has no entries.
        assertEquals("[]", names(book.getThisMonthsEntries(month(3))));
    }

    @Test
    public void sumsForTheMonthAndUpToTodayAndTheBudgetCarriedForward() {
        Category food = TestBook.category(book, "Food", true, 300);
        Category salary = TestBook.category(book, "Salary", false, 0);
        DateHelper now = month(0);
        Date today = new Date();
        // Tomorrow may fall in next month when today is the month's last day, so the expected
        // full-month sum is chosen at run time: 2.5 + 4 = 6.5, or only 2.5.
        Date tomorrow = new Date(today.getTime() + 24 * 3600 * 1000L);
        TestBook.entry(book, "Bread", food, 2.5, today);
        TestBook.entry(book, "Cake", food, 4, tomorrow);
        TestBook.entry(book, "Old", food, 7, day(month(-1), 1));
        TestBook.entry(book, "Pay", salary, 1000, today);

        boolean tomorrowThisMonth = tomorrow.getTime() <= now.getEndOfMonth();
        assertEquals(tomorrowThisMonth ? 6.5 : 2.5, book.getSumForCategory("Food", now), 0);
        // The sum up to today leaves out tomorrow's 4. The entry from last month counts in neither
        // sum.
        assertEquals(2.5, book.getSumForCategoryUntilToday("Food", now), 0);
        assertEquals(1000, book.getSumForCategory("Salary", now), 0);

        // The base budget is 300. From last month on it is 250, and from month 2 on it is 400, so
        // each month reads the latest budget set at or before it.
        budget("Food", month(-1), 250);
        budget("Food", month(2), 400);
        assertEquals(300, book.getCategory("Food", first(month(-2))).getBudget(), 0);
        assertEquals(250, book.getCategory("Food", first(month(0))).getBudget(), 0);
        assertEquals(250, book.getCategory("Food", first(month(1))).getBudget(), 0);
        for (Category c : book.getAllCategories(first(month(3))))
            assertEquals(c.getUuid().equals("Food") ? 400 : 0, c.getBudget(), 0);
    }

    @Test
    public void futureBalancesCarryTheEndBalanceAndKeepManualStarts() {
        Category food = TestBook.category(book, "Food", true, 300);
        Category salary = TestBook.category(book, "Salary", false, 0);
        DateHelper now = month(0);
        // Account 1 starts this month at 100, set by hand, and has a start of 999 next month that
        // was not set by hand. Account 2 has a start set by hand of 1000 in month 2.
        start("1", month(0), 100, true);
        start("1", month(1), 999, false);
        start("2", month(2), 1000, true);
        entry("Bread", food, 40, day(now, 1), "1");
        entry("Pay", salary, 10, day(now, 2), "2");

        // Balances are carried forward from this month. Account 1 becomes 100 − 40 = 60 next
        // month, replacing the 999 that was not set by hand. Account 2, with no start this month,
        // becomes 0 + 10 = 10.
        MyDataSource.updateFutureBalances(context, first(now), false);

        assertEquals(60, book.getMonthStart("1", first(month(1))).getBalance(), 0);
        assertEquals(10, book.getMonthStart("2", first(month(1))).getBalance(), 0);
        assertEquals(60, book.getMonthStart("1", first(month(2))).getBalance(), 0);
        // In month 2, account 1 carries 60 on. Account 2 keeps its start of 1000 set by hand, and
        // that value carries into month 3. This month's start set by hand stays at 100.
        assertEquals(1000, book.getMonthStart("2", first(month(2))).getBalance(), 0);
        assertEquals(1000, book.getMonthStart("2", first(month(3))).getBalance(), 0);
        assertEquals(100, book.getMonthStart("1", first(month(0))).getBalance(), 0);
    }

    @Test
    public void saldoCountsIncomeAndExpenseAndNotTransfers() {
        Category food = TestBook.category(book, "Food", true, 300);
        Category salary = TestBook.category(book, "Salary", false, 0);
        DateHelper now = month(0);
        start("1", month(0), 1000, true);
        entry("Pay", salary, 500, new Date(), "1");
        entry("Bread", food, 200, new Date(), "1");
        transfer(300, new Date(), "1", "2");

        Saldo saldo = new Saldo();
        saldo.computeSaldo(book, now, book.getAllCategories(first(now)));
        // Income and expense count only category entries: 500 and 200. The 300 transfer adds to
        // neither.
        assertEquals(500, saldo.getIncomeMonth(), 0);
        assertEquals(200, saldo.getExpenseMonth(), 0);
        // The month's saldo is 1000 + 500 − 200 = 1300. The saldo up to today is the same, since
        // every entry is dated now.
        assertEquals(1300, saldo.getSaldoMonth(), 0);
        assertEquals(1300, saldo.getSaldoToday(), 0);

        // next month the transfer has moved money from cash to the checking account, the total is the same
        MyDataSource.updateFutureBalances(context, first(now), false);
        // Next month, account 1 starts at 1000 + 500 − 200 − 300 = 1000 and account 2 at 300,
        // which together give 1300.
        assertEquals(1300, Saldo.getStartSaldo(book, month(1)), 0);
        assertEquals(1000, book.getMonthStart("1", first(month(1))).getBalance(), 0);
        assertEquals(300, book.getMonthStart("2", first(month(1))).getBalance(), 0);
    }

    @Test
    public void deletingAccountsPersonsAndCategories() {
        Category food = TestBook.category(book, "Food", true, 300);
        book.createPerson(new PersonItem("p1", "Anna"));
        Entry bread = entry("Bread", food, 2, day(month(0), 1), "2");
        bread.setPersonUuid("p1");
        book.updateEntry(bread, false);

        Account giro = book.getInternalAccountMap().get("2");
        // Deleting account "2" and person "p1" moves the entry's account and person to "0".
        // AccountMap and PersonMap still resolve the deleted uuids, to the names shown.
        book.deleteAccount(giro);
        book.deletePerson(book.getInternalPersonMap().get("p1"));
        Entry read = book.getEntry(bread.getUuid());
        assertEquals("0", read.getAccountUuid());
        assertEquals("0", read.getPersonUuid());
        assertEquals("No account", new AccountMap(book).get("2").getName());
        assertEquals("No person", new PersonMap(book).get("p1").getName());

        // A deleted category takes its entries out of the month's list as well.
        book.deleteCategory(food);
        assertEquals(0, book.getAllCategories(first(month(0))).size());
        assertEquals("[]", names(book.getThisMonthsEntries(month(0))));

        // recovered from the settings menu
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.recover_category);
        // The recover dialog is opened from the settings menu, and its first row is picked. The
        // book is opened again before the restored category and entry are read.
        shadowOf(findList(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(0);
        book.open();
        assertEquals(1, book.getAllCategories(first(month(0))).size());
        assertEquals("[Bread]", names(book.getThisMonthsEntries(month(0))));
    }

    @Test
    public void backupFileGivesTheSameBookAndMergesByChangedTime() throws Exception {
        Category food = TestBook.category(book, "Food", true, 300);
        Category old = TestBook.category(book, "Old", false, 0);
        // The backup is given a deleted category, a person, a plain entry, a weekly entry, a month
        // budget and a month start, so every kind of record is written.
        book.deleteCategory(old);
        book.createPerson(new PersonItem("p1", "Anna"));
        Entry bread = entry("Bread", food, 2.5, day(month(0), 1), "1");
        Entry milk = recurring("Milk", food, 1, day(month(0), 2), Entry.WEEK, day(month(1), 2));
        budget("Food", month(0), 250);
        start("1", month(0), 100, true);
        String dump = dump(book) + budgetAndStart();

        // writeFile returns the path of the written file. Both readFileAlways and readFile must
        // rebuild the same dump after deleteEverything.
        File file = new File(book.writeFile("book.bin", context, month(0), true));
        book.deleteEverything();
        read(file, true);
        assertEquals(dump, dump(book) + budgetAndStart());

        book.deleteEverything();
        read(file, false);
        assertEquals(dump, dump(book) + budgetAndStart());

        // newer here: kept by readFile; older here: the file wins
        bread.setValue(3);
        // Bread's change time is a minute ahead, newer than the file, and Milk's is the epoch,
        // older than the file.
        bread.setChanged(new Date(System.currentTimeMillis() + 60000));
        book.updateEntry(bread, true);
        milk = book.getEntry(milk.getUuid());
        milk.setValue(9);
        milk.setChanged(new Date(0));
        book.updateEntry(milk, true);
        read(file, false);
        assertEquals(3, book.getEntry(bread.getUuid()).getValue(), 0);
        assertEquals(1, book.getEntry(milk.getUuid()).getValue(), 0);
        // readFileAlways takes the file's value even over Bread's newer local change.
        read(file, true);
        assertEquals(2.5, book.getEntry(bread.getUuid()).getValue(), 0);
    }

    @Test
    public void aVersionTwoEntryEndsAfterItsNote() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The values are written by hand in a fixed order after the version number 2, ending with
        // the note. A current entry is written right after, so the second read shows that the
        // first read stopped after the note.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeInt(2);
            for (Object field : new Object[] {"e1", "Food", "", "Bread", new Date(0)}) out.writeObject(field);
            out.writeDouble(2.5);
            out.writeBoolean(false);
            for (Object field : new Object[] {new Date(0), "1", "0"}) out.writeObject(field);
            out.writeBoolean(false);
            out.writeObject(new Date(0));
            out.writeInt(1);
            out.writeInt(Entry.MONTH);
            out.writeObject("rolls");
            entry("Milk", TestBook.category(book, "Food", true, 0), 1, new Date(0), "1").writeObject(out);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            Entry bread = new Entry();
            bread.readObject(in);
            assertEquals("rolls", bread.getNote());
            Entry milk = new Entry();
            milk.readObject(in);
            assertEquals("Milk", milk.getName());
        }
    }

    @Test
    public void aSyncFileWithOverAThousandBudgetsStillBringsItsMonthStarts() throws Exception {
        // 1001 month budgets, 0 to 1000, are written under distinct category uuids before one
        // month start. The month start must still be read back from the file.
        for (int i = 0; i <= 1000; i++) budget("Food" + i, month(0), i);
        start("1", month(0), 100, true);
        File file = new File(book.writeFile("book.bin", context, month(0), true));
        book.deleteEverything();
        read(file, false);
        assertEquals(100, book.getMonthStart("1", first(month(0))).getBalance(), 0);
    }

    @Test
    public void anUpgradeFromVersion22AddsEveryLaterColumn() {
        book.close();
        // The database file is reopened directly and stripped of the later columns and tables,
        // then marked as version 22. Opening it through TestBook then has to add them back.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("budgetbook.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        for (String column : new String[] {"recurring", "end_date", "interval", "interval_type", "note", "is_transfer",
                "account_uuid2"})
            db.execSQL("alter table entries drop column " + column);
        db.execSQL("alter table categories drop column sort_order");
        for (String table : new String[] {"start_balance", "month_budget", "month_start"}) db.execSQL("drop table " + table);
        db.setVersion(22);
        db.close();

        book = TestBook.book();
        Entry milk = recurring("Milk", TestBook.category(book, "Food", true, 0), 1, day(month(0), 2), Entry.WEEK,
                day(month(1), 2));
        // A recurring entry can be stored and read back after the upgrade, so its columns exist
        // again.
        assertTrue(book.getEntry(milk.getUuid()).isRecurring());
    }

    // ---- the book ----

    private Entry entry(String name, Category category, double value, Date date, String account) {
        // The uuid is left null, and the returned entry carries the uuid the book gave it. The
        // entry is not recurring, uses person "0" and ends on its own date.
        return book.createEntry(new Entry(null, category.getUuid(), null, name, date, value, false, new Date(),
                account, "0", false, date, 1, Entry.MONTH, "", 0, null));
    }

    private Entry recurring(String name, Category category, double value, Date start, int intervalType, Date end) {
        return book.createEntry(new Entry(null, category.getUuid(), null, name, start, value, false, new Date(),
                "0", "0", true, end, 1, intervalType, "", 0, null));
    }

    private void transfer(double value, Date date, String from, String to) {
        // A transfer has no category. It is flagged 1 and names its source and target accounts.
        book.createEntry(new Entry(null, null, null, "Transfer", date, value, false, new Date(),
                from, "0", false, date, 1, Entry.MONTH, "", 1, to));
    }

    private void budget(String category, DateHelper month, double value) {
        MonthBudget budget = new MonthBudget();
        budget.setUuidCat(category);
        // A month budget is keyed by the category uuid and the first of the month it starts in.
        budget.setMonth(first(month));
        budget.setBudget(value);
        book.createMonthBudget(budget);
    }

    private void start(String account, DateHelper month, double balance, boolean manual) {
        MonthStart start = new MonthStart();
        start.setUuidAccount(account);
        start.setMonth(first(month));
        start.setBalance(balance);
        start.setManuallyChanged(manual);
        book.createMonthStart(start);
    }

    private void read(File file, boolean always) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            if (always) book.readFileAlways(in);
            else book.readFile(in);
        }
    }

    /** Every stored value of the book but the times of change, and the number of month budgets. */
    static String dump(MyDataSource book) {
        // Deleted categories are appended so they compare too. Change times are left out because a
        // merge may rewrite them.
        StringBuilder s = new StringBuilder();
        List<Category> categories = book.getAllCategories(new Date());
        categories.addAll(book.getDeletedCategories());
        for (Category c : categories)
            s.append(c.getUuid()).append(c.getCategory()).append(c.getIsExpense()).append(c.getBudget())
                    .append(c.isDeleted()).append(c.getColor()).append(c.getSortOrder()).append('\n');
        for (Entry e : book.getAllEntries())
            s.append(e.getUuid()).append(e.getCategoryUuid()).append(e.getFatherUuid()).append(e.getName())
                    .append(e.getDate().getTime()).append(e.getValue()).append(e.isDeleted()).append(e.getAccountUuid())
                    .append(e.getPersonUuid()).append(e.isRecurring()).append(e.getEndDate().getTime())
                    .append(e.getInterval()).append(e.getIntervalType()).append(e.getNote()).append(e.getIsTransfer())
                    .append(e.getAccountUuid2()).append('\n');
        for (Account a : book.getAllAccounts())
            s.append(a.getUuid()).append(a.getName()).append(a.isDeleted()).append('\n');
        for (PersonItem p : book.getAllPersons())
            s.append(p.getUuid()).append(p.getName()).append(p.isDeleted()).append('\n');
        return s.append(book.getCount("month_budget")).toString();
    }

    private String budgetAndStart() {
        MonthStart start = book.getMonthStart("1", first(month(0)));
        // Next month's budget for Food comes from the latest budget set at or before it, so it
        // reads the 250 set this month.
        return book.findLastMonthBudget("Food", first(month(1))).getBudget() + " " + start.getBalance() + " "
                + start.isManuallyChanged();
    }

    // ---- months and days ----

    private static DateHelper month(int add) {
        DateHelper helper = new DateHelper(TestBook.context());
        // The offset is in months from the current month; 0 is this month and −1 the month before.
        helper.addMonth(add);
        return helper;
    }

    private static Date first(DateHelper month) {
        return month.getFirstOfMonthWithoutOffset();
    }

    /** Noon of the given day of the month; days before the 1st count back into the month before. */
    private static Date day(DateHelper month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(month.getFirstOfCurrentMonth());
        // Day 1 is the 1st itself. Day −7 is eight days before the 1st, in the month before.
        cal.add(Calendar.DATE, day - 1);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        return cal.getTime();
    }

    private static String names(List<Entry> entries) {
        List<String> names = new ArrayList<>();
        for (Entry e : entries) names.add(e.getName());
        // Names are sorted so storage order does not matter. Three entries give, for example,
        // "[Club, Club, Rent]".
        Collections.sort(names);
        return names.toString();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        // The search is depth-first and returns the first ListView, or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

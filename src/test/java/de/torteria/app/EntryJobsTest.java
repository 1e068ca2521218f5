/*
 * Robolectric tests that drive the entry screens from MainActivity the way a user does: taps on
 * the FAB menu, the entry keypad, spinners, date dialogs, question dialogs and list-row buttons.
 * Each test then checks both the entries stored in the data source and the texts shown on the main
 * screen. setUp seeds one data source per test, and tearDown closes it. start() must run before
 * any helper that reads main. A click that launches a screen is followed by open(), and a screen
 * that finishes hands its result back through back(). The two content providers at the bottom
 * serve the picture-picking tests.
 */
package de.torteria.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.floatingactionmenu.FloatingActionToggleButton;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import static de.torteria.app.TestBook.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the entry jobs, run from MainActivity as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {
    /**
     * The data source that each test seeds and later queries directly. It is built in setUp and
     * closed in tearDown.
     */
    private MyDataSource book;
    /**
     * The "Food" category from setUp. TestBook.entry uses it to seed plain one-time entries.
     */
    private Category food;
    /**
     * Set by start(). open() pauses and stops it when a screen is started from main, and back()
     * restarts and resumes it.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Controller of the activity most recently built by open(). picked() and answered() pause and
     * restart it around a trip to a picture app.
     */
    private ActivityController<? extends Activity> shown;

    @After
    public void tearDown() {
        // Closed after each test, because setUp builds a new book for every test.
        book.close();
    }

    @Before
    public void setUp() {
        book = TestBook.book();
        // Food is created with true and Salary with false. The transfer test treats Salary as an
        // income category, so the saved Salary entry counts as income.
        food = TestBook.category(book, "Food", true, 300);
        TestBook.category(book, "Salary", false, 0);
        // The tests rely on the seeded accounts: "Cash" stored as "1" and "Checking account" as
        // "2", as the assertions on account uuids show.
        book.initAccounts(TestBook.context());
        book.initPersons(TestBook.context());
        // Anna is stored under "p1", which the entries created directly below use as their person
        // uuid.
        book.createPerson(new PersonItem("p1", "Anna"));
    }

    private void start() {
        mainController = TestBook.startMain();
        // Keeps the activity itself, so helpers can find views and shadows without going through
        // the controller.
        main = mainController.get();
    }

    /** A day of this month, or of a month before or after it, at the given hour. */
    private static Calendar day(int months, int dayOfMonth, int hour) {
        Calendar day = Calendar.getInstance();
        // Moving to the 1st before adding months keeps the roll-over out. From the 31st, adding
        // one month could skip a 30-day month; from the 1st it cannot. The wanted day is set only
        // afterwards.
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, months);
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        day.set(Calendar.HOUR_OF_DAY, hour);
        // Seconds and milliseconds keep the current clock's values. Callers that compare days go
        // through shortDate, which ignores the time.
        day.set(Calendar.MINUTE, 0);
        return day;
    }

    /** A monthly "Rent" of 500 in Food from the 5th of last month to the 5th three months ahead. */
    private Entry rent() {
        // The argument order matches the other directly created entries in this file. Account "1"
        // (Cash) and person "0" come first. Then the end date, interval 1 with Entry.MONTH, an
        // empty note, transfer flag 0 and no second account. The start is the 5th of last month at
        // 10:00.
        return book.createEntry(new Entry(null, "Food", null, "Rent", day(-1, 5, 10).getTime(), 500.0, false,
                new Date(), "1", "0", true, day(3, 5, 23).getTime(), 1, Entry.MONTH, "", 0, null));
    }

    /** Builds the activity a click started; the screen it was started from goes to the back. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        // The click may post its work, so queued tasks run first and the started intent is then
        // available.
        settle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Only the main screen is moved to the back here. When a screen is opened from the details
        // screen, the details activity stays as it is and is checked for isFinishing instead.
        if (from == main) mainController.pause().stop();
        // setup() runs create, start and resume, so the new screen is fully shown before the test
        // touches it.
        shown = Robolectric.buildActivity(type, intent).setup();
        T activity = type.cast(shown.get());
        settle();
        // Robolectric's activity reports no focus of its own: it gets the view that holds the focus.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        return activity;
    }

    /** The FAB menu: the toggle opens a new entry as it switches on; other buttons sit in the opened menu. */
    private EntryActivity fab(int id) {
        // The toggle's state survives between calls, because the same main activity serves every
        // fab() call in a test.
        FloatingActionToggleButton toggle = main.findViewById(R.id.fab_toggle);
        // Still open from the last tap: Back closes the menu first.
        if (toggle.isToggleOn()) main.onBackPressed();
        // For a button inside the menu, the toggle tap itself starts a new entry. That intent is
        // taken off the queue, so open() below sees only the one the menu button starts.
        if (id != R.id.fab_toggle) {
            toggle.performClick();
            settle();
            shadowOf(main).getNextStartedActivity();
        }
        // For R.id.fab_toggle this is the only tap, and it starts the entry screen directly.
        main.findViewById(id).performClick();
        return open(main, EntryActivity.class);
    }

    /** Types on the entry screen's own keypad: digits, "," the separator, + - * /, "<" delete, "=" OK. */
    private static void keys(EntryActivity entry, String keys) {
        for (char c : keys.toCharArray()) {
            // The position in this string selects the button at the same position in the array
            // below. For example, ',' is index 10 and maps to buttonKomma, and '=' is index 16 and
            // maps to buttonOK. A character outside the string gives -1 and makes the array lookup
            // throw.
            int index = "0123456789,+-*/<=".indexOf(c);
            entry.findViewById(new int[] {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                    R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.buttonKomma,
                    R.id.buttonPlus, R.id.buttonMinus, R.id.buttonMal, R.id.buttonDurch, R.id.buttonDel,
                    R.id.buttonOK}[index]).performClick();
        }
    }

    /** Switches "recurring" on and types the interval. */
    private static void repeat(EntryActivity entry, String every) {
        ((Switch) entry.findViewById(R.id.switch1)).setChecked(true);
        // The interval is set as text without the keypad, so any string, including an empty one,
        // reaches the entry screen.
        type(entry, R.id.editTextRepeats, every);
    }

    private static void jpeg(Object path) throws Exception {
        // A blank 40 by 30 bitmap is compressed as JPEG at quality 90. The path is taken as an
        // Object so that both a File and a String work through toString().
        try (FileOutputStream out = new FileOutputStream(path.toString())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Spinner items are matched on the name they show, read according to their type, with
     * toString() for anything else. A miss fails the test and names the missing value.
     */
    private static void pick(Activity activity, int spinnerId, String shown) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            String name = item instanceof Category ? ((Category) item).getCategory()
                    : item instanceof Account ? ((Account) item).getName()
                    : item instanceof PersonItem ? ((PersonItem) item).getName() : item.toString();
            if (name.equals(shown)) {
                // Selecting the item and then settling lets the screen's selection listener run
                // before the next step.
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError(shown + " not offered");
    }

    /** Picks a day in the date dialog of a date button. */
    private static void date(Activity activity, int buttonId, Calendar day) {
        activity.findViewById(buttonId).performClick();
        // The button's click must have shown a DatePickerDialog as the latest dialog, or this cast
        // fails.
        DatePickerDialog dialog = (DatePickerDialog) TestBook.latestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the month
        // passes through unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Only the positive button applies the picked day to the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Answers the open question, after checking it is the expected one. */
    private static void answer(String question, int which) {
        Dialog dialog = TestBook.latestDialog();
        StringBuilder shown = new StringBuilder();
        // The visible texts of the whole dialog are gathered, so the question may sit in the title
        // or the message.
        texts(dialog.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), dialog.isShowing() && shown.toString().contains(question));
        // The latest dialog must be an androidx AlertDialog for its buttons to be reached this
        // way.
        Button button = ((AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }

    /** menu_save; the screen closes and the main screen gets the result. */
    private void save(EntryActivity entry) {
        // Saving an entry that asks "Which entries do you want to change?" does not finish at
        // once. Those tests click menu_save themselves, answer the question and then call back().
        shadowOf(entry).clickMenuItem(R.id.menu_save);
        settle();
        assertTrue(entry.isFinishing());
        back(entry);
    }

    /** The started screen has closed: the main screen comes back with its result, as Android brings it. */
    private void back(Activity started) {
        // The order is restart, then deliver the result, then resume. This matches how Android
        // hands an activity result over before the screen resumes, so the main screen reloads with
        // the saved entry.
        mainController.restart();
        shadowOf(main).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        mainController.resume();
        settle();
    }

    private void month(int id) {
        main.findViewById(id).performClick();
        settle();
    }

    /** The texts of the main screen and of every row of the month's list (rows bound by the list's own adapter). */
    private String screen() {
        StringBuilder out = new StringBuilder();
        // The main screen's own visible texts come first. count() skips this part because every
        // list row below is marked with "| ".
        texts(main.getWindow().getDecorView(), out);
        RecyclerView list = main.findViewById(R.id.gridViewSearch);
        if (list != null)
            for (int i = 0; i < list().getAdapter().getItemCount(); i++) texts(row(i).itemView, out.append("| "));
        return out.toString();
    }

    /** The month's list, once the worker that loads it has handed over its rows. */
    private RecyclerView list() {
        // The month's rows arrive from a worker, so this waits at most 50 settle rounds for the
        // adapter to be set.
        for (int i = 0; i < 50 && ((RecyclerView) main.findViewById(R.id.gridViewSearch)).getAdapter() == null; i++) settle();
        return main.findViewById(R.id.gridViewSearch);
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = list();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder is created and bound for each call. Clicks on its views go to the listeners
        // the adapter sets while binding, just as they would for a row on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The list row of the month showing this name. */
    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View view = row(i).itemView;
            TextView shown = view.findViewById(R.id.textViewName);
            // The first matching row wins, so with two rows of the same name the earlier position
            // is returned.
            if (shown != null && shown.getText().toString().equals(name)) return view;
        }
        throw new AssertionError(name + " not in the list\n" + screen());
    }

    private static void texts(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with their children, so only what the user
        // sees is collected. Buttons are TextViews and count too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private Entry stored(String name) {
        // Entries marked deleted are passed over, so a renamed or deleted entry yields null.
        for (Entry e : book.getAllEntries()) if (e.getName().equals(name) && !e.isDeleted()) return e;
        return null;
    }

    private static String shortDate(Object day) {
        // Takes a Calendar or a Date and formats it with the default locale's short date, as the
        // screen shows dates.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(day instanceof Calendar ? ((Calendar) day).getTime() : day);
    }

    @Test
    public void addExpenseAndIncome() {
        start();
        EntryActivity entry = fab(R.id.fab_toggle);
        pick(entry, R.id.spinnerCategory, "Food");
        type(entry, R.id.editTextName, "Bakery");
        // The keys give 12,5 and then OK, so the amount becomes 12.5.
        keys(entry, "12,5=");
        Calendar third = day(0, 3, 0);
        date(entry, R.id.buttonDate, third);
        pick(entry, R.id.spinnerAccount, "Cash");
        pick(entry, R.id.spinnerPerson, "Anna");
        type(entry, R.id.editTextNote, "rolls");
        save(entry);

        entry = fab(R.id.fab_toggle);
        // No name is typed, and the entry is later found under "Salary", so the category name
        // stands in as the entry's name.
        pick(entry, R.id.spinnerCategory, "Salary");
        keys(entry, "100=");
        save(entry);

        Entry bakery = stored("Bakery");
        assertEquals(12.5, bakery.getValue(), 0.001);
        assertEquals("Food", bakery.getCategoryUuid());
        assertEquals("1", bakery.getAccountUuid());
        assertEquals("p1", bakery.getPersonUuid());
        assertEquals("rolls", bakery.getNote());
        // Only the day is compared, because the picked date carries the hour 0 while the time of
        // saving may differ.
        assertEquals(shortDate(third.getTime()), shortDate(bakery.getDate()));
        assertEquals(100, stored("Salary").getValue(), 0.001);
        String shown = screen();
        // A row shows its name, then the date and category, then the account and person, then the
        // value. The month total is 100 income minus 12.50 expense, which gives $87.50.
        assertTrue(shown, shown.contains("Bakery\n" + shortDate(third) + " - Food\nCash - Anna\n$12.50")
                && shown.contains("Month: $87.50"));
    }

    @Test
    public void transferMovesMoneyBetweenTwoAccounts() {
        // The last entry was income: the transfer screen's hidden category spinner selects that category.
        PrefHelper.writePref(TestBook.context(), "last_category", "Salary");
        start();
        EntryActivity entry = fab(R.id.fab_transfer);
        // The transfer screen fills in the name "Transfer" and hides the category choice.
        assertEquals("Transfer", text(entry, R.id.editTextName));
        assertEquals(View.GONE, entry.findViewById(R.id.spinnerCategory).getVisibility());
        pick(entry, R.id.spinnerAccount, "Cash");
        pick(entry, R.id.spinnerAccount2, "Checking account");
        keys(entry, "50=");
        save(entry);

        Entry transfer = stored("Transfer");
        assertEquals(1, transfer.getIsTransfer());
        // The second account is "Checking account", stored as "2", and a transfer keeps no
        // category.
        assertEquals("2", transfer.getAccountUuid2());
        assertNull(transfer.getCategoryUuid());
        Saldo saldo = new Saldo();
        DateHelper month = new DateHelper(TestBook.context());
        // The balance is computed from the book, independently of the screen, for the current
        // month's categories.
        saldo.computeSaldo(book, month, book.getAllCategories(month.getFirstOfMonthWithoutOffset()));
        // A transfer moves money between accounts only, so the month's income and expense cancel
        // to exactly zero.
        assertEquals(0, saldo.getIncomeMonth() + saldo.getExpenseMonth(), 0);
        String shown = screen();
        assertTrue(shown, shown.contains("Cash -> Checking account\n$50.00") && shown.contains("Month: $0.00"));

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_accounts);
        settle();
        // 50 leaves Cash and arrives in Checking account, so the two balances are mirror images.
        assertEquals("-$50.00", account("Cash"));
        assertEquals("$50.00", account("Checking account"));
    }

    @Test
    public void keypadComputesTheAmount() {
        start();
        EntryActivity entry = fab(R.id.fab_toggle);
        assertEquals(View.VISIBLE, entry.findViewById(R.id.calc).getVisibility());
        pick(entry, R.id.spinnerCategory, "Food");
        // Only two decimals are accepted: the 4 after 1,23 is dropped, and the field shows 1.23.
        keys(entry, "1,234");
        assertEquals("1.23", text(entry, R.id.editTextActValue));
        // Six deletes are more than the four characters shown, so the field is empty before the
        // expression is typed.
        keys(entry, "<<<<<<");
        keys(entry, ",5*3+1/5");
        // While an expression is being typed, the field shows only the operand last typed, here 5.
        assertEquals("5", text(entry, R.id.editTextActValue));
        keys(entry, "=");
        // (0.5 * 3 + 1) / 5
        assertEquals("$0.50", text(entry, R.id.editTextActValue));
        // Dividing by zero leaves the computed amount as it was.
        keys(entry, "/0=");
        assertEquals("$0.50", text(entry, R.id.editTextActValue));
        // After clearing, a leading minus is accepted on its own.
        keys(entry, "<<<<<<-");
        assertEquals("-", text(entry, R.id.editTextActValue));
        keys(entry, "<<");

        // The plus/minus button reveals quick-change buttons. The three taps below move the amount
        // from empty to $1.99.
        entry.findViewById(R.id.buttonPlusMinus).performClick();
        assertEquals(View.VISIBLE, entry.findViewById(R.id.Plus1).getVisibility());
        entry.findViewById(R.id.Plus1).performClick();
        entry.findViewById(R.id.Plus1).performClick();
        entry.findViewById(R.id.Minus2).performClick();
        assertEquals("$1.99", text(entry, R.id.editTextActValue));
        save(entry);
        // No name was typed, so the entry is stored under its category name "Food".
        assertEquals(1.99, stored("Food").getValue(), 0.001);
    }

    @Test
    public void recurringEntryShowsInTheMonthsItHits() {
        start();
        EntryActivity entry = fab(R.id.fab_toggle);
        pick(entry, R.id.spinnerCategory, "Food");
        type(entry, R.id.editTextName, "Rent");
        keys(entry, "500=");
        // Rent repeats monthly from the 5th of this month until the 10th of the month after next.
        date(entry, R.id.buttonDate, day(0, 5, 0));
        repeat(entry, "1");
        date(entry, R.id.buttonRepeatDate, day(2, 10, 0));
        save(entry);

        entry = fab(R.id.fab_toggle);
        type(entry, R.id.editTextName, "Cleaning");
        keys(entry, "20=");
        date(entry, R.id.buttonDate, day(0, 1, 0));
        // Cleaning repeats every 2 weeks from the 1st until the 20th of this month. This gives the
        // 1st and the 15th, because the 29th falls after the end.
        repeat(entry, "2");
        pick(entry, R.id.spinnerIntervalType, "weeks");
        date(entry, R.id.buttonRepeatDate, day(0, 20, 0));
        save(entry);

        Entry cleaning = stored("Cleaning");
        assertEquals(Entry.WEEK, cleaning.getIntervalType());
        assertEquals(2, cleaning.getInterval());
        String shown = screen();
        assertTrue(shown, shown.contains("Rent\n" + shortDate(day(0, 5, 0)))
                && shown.contains("Cleaning\n" + shortDate(day(0, 1, 0))) && shown.contains("Cleaning\n" + shortDate(day(0, 15, 0))));
        month(R.id.next_month);
        month(R.id.next_month);
        shown = screen();
        // Two months ahead, the 5th still comes before the end date on the 10th, so Rent shows
        // there, while Cleaning has already ended.
        assertTrue(shown, shown.contains("Rent\n" + shortDate(day(2, 5, 0))) && !shown.contains("Cleaning"));
        month(R.id.next_month);
        // Three months ahead lies past the end date, so no Rent occurrence shows.
        assertFalse(screen().contains("Rent"));
    }

    @Test
    public void receiptPhotoFromGalleryAndCamera() throws Exception {
        // With a camera feature reported, the photo button asks whether to use the camera or the
        // gallery.
        shadowOf(TestBook.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Registered under the authority "media", this provider answers every query with null, so
        // the app cannot find the picture in a media listing.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
        start();
        EntryActivity entry = fab(R.id.fab_toggle);
        type(entry, R.id.editTextName, "Receipt");
        keys(entry, "9=");
        entry.findViewById(R.id.buttonPhoto).performClick();
        // The negative answer chooses the gallery, which is started through a chooser.
        answer("Add a photo", DialogInterface.BUTTON_NEGATIVE);
        // The gallery hands back a picture of the user's.
        Intent picker = picked(entry);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File picture = new File(TestBook.context().getCacheDir(), "picture.jpg");
        jpeg(picture);
        // The gallery result carries a file URI. On save, the picture is copied to the entry's
        // image file, and a "thumb_" file is made beside it.
        answered(picker, new Intent().setData(Uri.fromFile(picture)));
        save(entry);

        Entry receipt = stored("Receipt");
        File photo = Util.createImgFile(receipt.getUuid());
        assertTrue(photo.exists());
        assertEquals(View.VISIBLE, row("Receipt").findViewById(R.id.photoImage).getVisibility());
        assertTrue(Util.createImgFile("thumb_" + receipt.getUuid()).exists());

        // Edit: the photo button shows the picture, the delete button removes it.
        row("Receipt").findViewById(R.id.view_list_repo_action_edit).performClick();
        entry = open(main, EntryActivity.class);
        entry.findViewById(R.id.buttonPhoto).performClick();
        Intent view = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(photo.getAbsolutePath(), view.getData().getPath());
        entry.findViewById(R.id.buttonDeletePhoto).performClick();
        answer("Delete this photo?", DialogInterface.BUTTON_POSITIVE);
        // Deleting removes both the picture and its thumbnail, even before the entry is saved.
        assertFalse(photo.exists());
        assertFalse(Util.createImgFile("thumb_" + receipt.getUuid()).exists());
        save(entry);
        assertEquals(View.INVISIBLE, row("Receipt").findViewById(R.id.photoImage).getVisibility());

        // A new monthly entry, this time from the camera, which writes where it is told.
        entry = fab(R.id.fab_toggle);
        type(entry, R.id.editTextName, "Fuel");
        repeat(entry, "1");
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // A camera activity with an ACTION_IMAGE_CAPTURE filter is registered, so the capture
        // intent resolves to an app.
        shadowOf(TestBook.context().getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(TestBook.context().getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        entry.findViewById(R.id.buttonPhoto).performClick();
        answer("Add a photo", DialogInterface.BUTTON_POSITIVE);
        Intent camera = picked(entry);
        // The camera is told where to write. The test writes the JPEG there itself and returns no
        // data intent.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(output.getPath());
        answered(camera, null);
        shadowOf(entry).clickMenuItem(R.id.menu_save);
        // Saving this repeating entry with a photo asks which entries to change. The positive
        // answer is given, and back() is called once the screen has finished.
        answer("Which entries do you want to change?", DialogInterface.BUTTON_POSITIVE);
        back(entry);
        // The output location handed to the camera is already the entry's final image file.
        assertEquals(Util.createImgFile(stored("Fuel").getUuid()).getPath(), output.getPath());
        assertEquals(View.VISIBLE, row("Fuel").findViewById(R.id.photoImage).getVisibility());
        assertEquals(1, count("Fuel"));
        month(R.id.next_month);
        // The monthly Fuel shows once in the next month too.
        assertEquals(1, count("Fuel"));
    }

    /** The picture app the entry screen started comes to the front. */
    private Intent picked(EntryActivity entry) {
        // The picture app now covers the entry screen, so the entry screen is paused and stopped.
        Intent started = shadowOf(entry).getNextStartedActivity();
        shown.pause().stop();
        return started;
    }

    /** The picture app hands its result back and the entry screen returns, as Android brings it back. */
    private void answered(Intent started, Intent data) {
        // The entry screen is restarted, then gets the result, then resumes, in the order Android
        // uses when a started app returns.
        shown.restart();
        shadowOf(shown.get()).receiveResult(started, Activity.RESULT_OK, data);
        shown.resume();
        settle();
    }

    @Test
    public void aGalleryPictureWithoutAFilePathIsReadThroughItsProvider() throws Exception {
        shadowOf(TestBook.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Registered under "pictures" so the content URI below resolves to this provider.
        Robolectric.buildContentProvider(PicturesStandIn.class).create("pictures");
        jpeg(new File(TestBook.context().getCacheDir(), "picture.jpg"));
        start();
        EntryActivity entry = fab(R.id.fab_toggle);
        type(entry, R.id.editTextName, "Receipt");
        keys(entry, "9=");
        entry.findViewById(R.id.buttonPhoto).performClick();
        answer("Add a photo", DialogInterface.BUTTON_NEGATIVE);
        // A content URI with no file behind it, so the picture can only be reached through the
        // provider's file descriptor.
        answered(picked(entry), new Intent().setData(Uri.parse("content://pictures/picture.jpg")));
        save(entry);
        assertTrue(Util.createImgFile(stored("Receipt").getUuid()).exists());
    }

    /** A picture app that names its pictures but gives no file path, as document providers do. */
    public static class PicturesStandIn extends MediaStoreStandIn {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the cache file with that name read-only. A missing file throws
            // FileNotFoundException to the reading code.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** Stand-in for the device's media store, which lists none of the app's pictures. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Returning true lets Robolectric create the provider. Every other call below answers with
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void detailsShowTheEntry() throws Exception {
        Calendar third = day(0, 3, 9);
        // The Bakery entry has account "1", person "p1" and note "rolls". The Transfer entry has
        // no category, transfer flag 1 and second account "2".
        book.createEntry(new Entry(null, "Food", null, "Bakery", third.getTime(), 12.5, false, new Date(),
                "1", "p1", false, third.getTime(), 1, Entry.MONTH, "rolls", 0, null));
        book.createEntry(new Entry(null, null, null, "Transfer", third.getTime(), 50.0, false, new Date(),
                "1", "0", false, third.getTime(), 1, Entry.MONTH, "", 1, "2"));
        Entry rent = rent();
        // A picture is written for Rent before start, so its details screen can open a photo.
        jpeg(Util.createImgFile(rent.getUuid()));
        start();

        row("Bakery").findViewById(R.id.itemLayout).performClick();
        DetailsActivity details = open(main, DetailsActivity.class);
        assertEquals("$12.50", text(details, R.id.textValue));
        // The details screen shows the full date format, not the short one the list uses.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(third.getTime()), text(details, R.id.textDate));
        assertEquals("Food", text(details, R.id.textCat));
        assertEquals("Cash", text(details, R.id.textAccount));
        assertEquals("Anna", text(details, R.id.textPerson));
        assertEquals("rolls", text(details, R.id.textNote));
        assertEquals("One-time payment", text(details, R.id.textRepeats));
        // A one-time entry offers moving to another category from the details menu.
        assertNotNull(shadowOf(details).getOptionsMenu().findItem(R.id.menu_move));
        details.findViewById(R.id.fab).performClick();
        EntryActivity edit = open(details, EntryActivity.class);
        assertEquals("Bakery", text(edit, R.id.editTextName));
        // Editing from the details screen finishes the details screen, so back() returns its
        // result to main.
        assertTrue(details.isFinishing());
        back(details);

        row("Transfer").findViewById(R.id.itemLayout).performClick();
        details = open(main, DetailsActivity.class);
        // A transfer shows both accounts joined by an arrow, hides the repeat line and offers no
        // clone.
        assertEquals("Cash -> Checking account", text(details, R.id.textAccount));
        assertEquals(View.GONE, details.findViewById(R.id.textRepeats).getVisibility());
        assertNull(shadowOf(details).getOptionsMenu().findItem(R.id.menu_clone));
        back(details);

        row("Rent").findViewById(R.id.itemLayout).performClick();
        details = open(main, DetailsActivity.class);
        assertEquals("Repeats monthly", text(details, R.id.textRepeats));
        // An empty note hides the note line.
        assertEquals(View.GONE, details.findViewById(R.id.textNote).getVisibility());
        details.findViewById(R.id.backdrop).performClick();
        // Tapping the backdrop opens the entry's stored image file.
        assertEquals(Util.createImgFile(rent.getUuid()).getPath(), shadowOf(details).getNextStartedActivity().getData().getPath());
        shadowOf(details).clickMenuItem(R.id.menu_clone);
        EntryActivity clone = open(details, EntryActivity.class);
        // Cloning finishes the details screen and starts the entry screen with the "clone" extra
        // set.
        assertTrue(details.isFinishing() && clone.getIntent().getBooleanExtra("clone", false));
        assertEquals("Rent", text(clone, R.id.editTextName));
    }

    @Test
    public void editEntriesAndSplitASeries() {
        TestBook.entry(book, "Bakery", food, 12.5, day(0, 3, 9).getTime());
        rent();
        start();

        row("Bakery").findViewById(R.id.view_list_repo_action_edit).performClick();
        EntryActivity entry = open(main, EntryActivity.class);
        // The edit screen shows the stored value as 12.5, without a currency sign.
        assertEquals("12.5", text(entry, R.id.editTextActValue));
        type(entry, R.id.editTextName, "Baker");
        save(entry);
        // After the rename, no undeleted entry is called Bakery any more.
        assertNull(stored("Bakery"));
        assertTrue(screen().contains("Baker\n"));

        // This and future: the old series ends before this month, a new one starts here.
        row("Rent").findViewById(R.id.view_list_repo_action_edit).performClick();
        entry = open(main, EntryActivity.class);
        // Six deletes clear the shown value before 600 is typed.
        keys(entry, "<<<<<<600=");
        shadowOf(entry).clickMenuItem(R.id.menu_save);
        // The positive answer is "this and future": the changed amount applies from this month on.
        answer("Which entries do you want to change?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(entry.isFinishing());
        back(entry);
        assertTrue(screen().contains("$600.00"));
        month(R.id.next_month);
        assertTrue(screen().contains("Rent\n" + shortDate(day(1, 5, 0)) + " - Food\nCash\n$600.00"));

        // Only this: next month's occurrence is split off, the one after keeps 600.
        row("Rent").findViewById(R.id.view_list_repo_action_edit).performClick();
        entry = open(main, EntryActivity.class);
        // Now in next month, 7 is typed for that occurrence only.
        keys(entry, "<<<<<<7=");
        shadowOf(entry).clickMenuItem(R.id.menu_save);
        answer("Which entries do you want to change?", DialogInterface.BUTTON_NEGATIVE);
        back(entry);
        assertTrue(screen().contains("Cash\n$7.00"));
        month(R.id.next_month);
        // The month after next is outside the split-off occurrence and keeps 600.
        assertTrue(screen().contains("Cash\n$600.00"));
        month(R.id.prev_month);
        month(R.id.prev_month);
        month(R.id.prev_month);
        // Three months back is last month, the series' first month, which keeps the original 500.
        assertTrue(screen().contains("Cash\n$500.00"));
    }

    @Test
    public void splittingAMonthlySeriesIntoWeeksLeavesItsPastMonthly() {
        Entry rent = rent();
        start();
        row("Rent").findViewById(R.id.view_list_repo_action_edit).performClick();
        EntryActivity entry = open(main, EntryActivity.class);
        pick(entry, R.id.spinnerIntervalType, "weeks");
        shadowOf(entry).clickMenuItem(R.id.menu_save);
        // Changing the interval type and choosing "this and future" splits the series at this
        // month.
        answer("Which entries do you want to change?", DialogInterface.BUTTON_POSITIVE);
        Entry past = book.getEntry(rent.getUuid());
        assertEquals(Entry.MONTH, past.getIntervalType());
        // The old series keeps MONTH and now ends on the 5th of last month, its only past
        // occurrence. Only the day is compared.
        assertEquals(shortDate(day(-1, 5, 0)), shortDate(past.getEndDate()));
        for (Entry later : book.getAllEntries())
            if (!later.getUuid().equals(rent.getUuid())) assertEquals(Entry.WEEK, later.getIntervalType());
    }

    @Test
    public void aRowBoundToATransferAndThenToAnEntryOffersCloneAndMoveAgain() {
        Calendar third = day(0, 3, 9);
        TestBook.entry(book, "Bakery", food, 12.5, third.getTime());
        book.createEntry(new Entry(null, null, null, "Transfer", third.getTime(), 50.0, false, new Date(),
                "1", "0", false, third.getTime(), 1, Entry.MONTH, "", 1, "2"));
        start();
        RecyclerView list = list();
        RecyclerView.Adapter adapter = list.getAdapter();
        // Both indices stay 0 if a name is not found.
        int transfer = 0, bakery = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            TextView name = row(i).itemView.findViewById(R.id.textViewName);
            if (name != null && name.getText().toString().equals("Transfer")) transfer = i;
            if (name != null && name.getText().toString().equals("Bakery")) bakery = i;
        }
        // One holder is bound first to the transfer row and then to the Bakery row. This shows
        // that binding sets the clone and move buttons again for each row instead of keeping them
        // from the last bind.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(transfer));
        adapter.bindViewHolder(holder, transfer);
        assertEquals(View.INVISIBLE, holder.itemView.findViewById(R.id.view_list_repo_action_clone).getVisibility());
        adapter.bindViewHolder(holder, bakery);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.view_list_repo_action_clone).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.view_list_repo_action_move).getVisibility());
    }

    @Test
    public void cloneMoveAndDelete() {
        TestBook.entry(book, "Bakery", food, 12.5, day(0, 3, 9).getTime());
        rent();
        start();

        row("Bakery").findViewById(R.id.view_list_repo_action_clone).performClick();
        EntryActivity clone = open(main, EntryActivity.class);
        assertEquals("Bakery", text(clone, R.id.editTextName));
        assertEquals("12.5", text(clone, R.id.editTextActValue));
        save(clone);
        int bakeries = 0;
        // Deleted entries are counted too: the clone adds a second Bakery next to the first.
        for (Entry e : book.getAllEntries()) if (e.getName().equals("Bakery")) bakeries++;
        assertEquals(2, bakeries);

        row("Bakery").findViewById(R.id.view_list_repo_action_move).performClick();
        // The move dialog lists categories, and its items are compared with the String "Salary".
        ListView categories = findList(TestBook.latestDialog().getWindow().getDecorView());
        int salary = 0;
        while (!categories.getItemAtPosition(salary).equals("Salary")) salary++;
        // Clicking with a null view calls the list's item listener for that position.
        categories.performItemClick(null, salary, salary);
        settle();
        assertEquals("Entry moved to Salary", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains(" - Salary\n"));

        row("Bakery").findViewById(R.id.view_list_repo_action_delete).performClick();
        answer("Delete this entry?", DialogInterface.BUTTON_POSITIVE);
        // Two Bakery rows were shown, and deleting one leaves one.
        assertEquals(1, count("Bakery"));

        // A series: only this month's occurrence goes, the next month keeps its own.
        row("Rent").findViewById(R.id.view_list_repo_action_delete).performClick();
        answer("Delete this entry?", DialogInterface.BUTTON_POSITIVE);
        // For a series, a second question follows. The negative answer removes only this month's
        // occurrence.
        answer("Only this one", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, count("Rent"));
        month(R.id.next_month);
        assertEquals(1, count("Rent"));
        // This and future, from its first occurrence: the rest of the series goes.
        row("Rent").findViewById(R.id.view_list_repo_action_delete).performClick();
        answer("Delete this entry?", DialogInterface.BUTTON_POSITIVE);
        // The positive answer in next month ends the series there, while last month's occurrence
        // remains.
        answer("This and future", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("Rent"));
        month(R.id.prev_month);
        month(R.id.prev_month);
        assertEquals(1, count("Rent"));
    }

    /** The end-of-month balance of an account on the accounts page. */
    private String account(String name) {
        // Reads the accounts page, so that page must already be selected.
        ViewGroup rows = main.findViewById(R.id.accounts);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textViewAccountName)).getText().toString().equals(name))
                return ((TextView) row.findViewById(R.id.tvEndOfMonth)).getText().toString();
        }
        throw new AssertionError(name + " not shown\n" + screen());
    }

    private int count(String name) {
        // Splitting on the "| " row markers leaves the main screen's own text in rows[0], which is
        // skipped.
        String[] rows = screen().split("\\| ");
        int n = 0;
        // The name must be a whole line with another line before it in the same row. For example,
        // "\nRent\n" matches Rent but not "Rental".
        for (int i = 1; i < rows.length; i++) if (rows[i].contains("\n" + name + "\n")) n++;
        return n;
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView found, or null when there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    @Test
    public void harmlessMistakes() {
        start();
        // An unparsable date and repeat count: the moment of saving and one interval are used.
        EntryActivity entry = fab(R.id.fab_toggle);
        type(entry, R.id.editTextName, "Odd");
        // An empty interval and unparsable date texts are set directly on the fields, bypassing
        // the date dialogs.
        repeat(entry, "");
        type(entry, R.id.buttonDate, "someday");
        type(entry, R.id.buttonRepeatDate, "never");
        save(entry);
        Entry odd = stored("Odd");
        assertEquals(1, odd.getInterval());
        // The date falls back to the moment of saving, checked to within 60 seconds.
        assertTrue(Math.abs(odd.getDate().getTime() - System.currentTimeMillis()) < 60000);
        // The end date falls back to the same day as the start.
        assertEquals(shortDate(odd.getDate()), shortDate(odd.getEndDate()));

        // No categories at all: the entry screen says so and closes.
        for (Category category : book.getAllCategories(new Date())) book.deleteCategory(category);
        entry = fab(R.id.fab_toggle);
        assertEquals("No categories found.", ShadowToast.getTextOfLatestToast());
        // The entry screen shows the toast and finishes at once, so open() still returns an
        // activity that is already finishing.
        assertTrue(entry.isFinishing());
    }
}

/*
 * Drives a started MainActivity under Robolectric through its navigation drawer and checks what
 * the export and import jobs leave behind: the backup file on external storage, the restored book,
 * and the files shared through send intents. Each test builds a book with TestBook, closes it,
 * grants or refuses storage permissions, starts the activity and taps a drawer item with
 * clickDrawer. The jobs deliver their results through the main looper, so waitFor idles that
 * looper repeatedly and polls a condition before the test asserts. Before every test the backup
 * file is deleted and the FileProvider root cache is reset, so no result carries over into the
 * next test.
 */
package de.torteria.app;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.NavigationMenuItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 44-47 from the drawer of a started MainActivity: backup export and import, CSV export and HTML export with
 * their share intents. (The first start that finds a backup imports it the same way: StartJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ExportJobsTest {

    /**
     * Export writes this path under external storage and import reads it. setUp deletes it, so a
     * test only sees a backup that it made itself.
     */
    private final File backup = new File(Environment.getExternalStorageDirectory(), "TorteRiaBook/Backup.bin");

    @Before
    public void setUp() {
        // delete returns false when there is no file, which is the usual case, and the result is
        // ignored.
        backup.delete();
        // FileProvider keeps the roots it read in a static cache, while each test has its own files folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @Test
    public void exportWritesTheBookToTheBackupFile() throws Exception {
        MyDataSource book = TestBook.book();
        Category food = TestBook.category(book, "Food", true, 300);
        TestBook.entry(book, "Bread", food, 2.5, new Date());
        // Closes the test's own handle before the activity opens the book.
        book.close();
        // Storage is granted before the start, so this export runs without the permission request
        // that the next test answers by hand.
        grantStorage();

        MainActivity main = TestBook.startMain().get();
        clickDrawer(main, R.id.menu_export);
        // The success message carries the full backup path. waitForText returns null if the text
        // never appears, and assertNotNull then fails.
        assertNotNull(waitForText(main, "Data sucessfully exported to " + backup.getPath()));

        // Reads the file back in the order export wrote it: a leading int 3, then 1 followed by
        // one Category, then 1 followed by one Entry.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backup))) {
            assertEquals(3, in.readInt());
            assertEquals(1, in.readInt());
            Category category = new Category();
            category.readObject(in);
            assertEquals("Food", category.getCategory());
            assertEquals(1, in.readInt());
            Entry entry = new Entry();
            entry.readObject(in);
            assertEquals("Bread", entry.getName());
            // A delta of 0 demands exact equality, which holds because 2.5 is exactly
            // representable as a double.
            assertEquals(2.5, entry.getValue(), 0);
        }
    }

    @Test
    public void anEmptyBookKeepsTheOldBackupAndARefusedPermissionSaysSo() throws Exception {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Food", true, 300);
        book.close();
        // Three known bytes stand in the old backup's place, so the test can tell whether an
        // export overwrote the file.
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), new byte[] {1, 2, 3});
        MainActivity main = TestBook.startMain().get();

        clickDrawer(main, R.id.menu_export);
        // With no grant, export asks for permissions. The test answers the last request itself and
        // denies every permission in it, as a refusing user would.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNotNull(waitForText(main, "Permission denied"));

        grantStorage();
        clickDrawer(main, R.id.menu_export);
        // Once storage is granted, a book with no entries lets export finish without writing. The
        // test waits until the latest dialog is the progress dialog and is no longer showing, then
        // finds the old three bytes unchanged.
        assertEquals(Boolean.TRUE, waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void importBringsTheBookBack() throws Exception {
        MyDataSource book = smallBook();
        // Snapshot of the whole book, taken before the backup is written, to compare against after
        // the import.
        String whole = DataLayerTest.dump(book);
        backup.getParentFile().mkdirs();
        // The backup is written straight from the data source. The book is emptied only after the
        // activity has started, so import must restore data the database no longer holds.
        book.writeFile(backup.getPath(), TestBook.context(), new DateHelper(TestBook.context()), false);
        grantStorage();
        MainActivity main = TestBook.startMain().get();
        book.deleteEverything();

        clickDrawer(main, R.id.menu_import);
        // Import ends by finishing the activity and starting MainActivity again. waitFor polls
        // isFinishing until it returns true.
        assertEquals(Boolean.TRUE, waitFor(main::isFinishing));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(whole, DataLayerTest.dump(book));
        book.close();
    }

    @Test
    public void csvExportOfThisMonthIsShared() throws Exception {
        // Only the stored data matters here, so the returned handle is closed at once.
        smallBook().close();
        grantAll();
        MainActivity main = TestBook.startMain().get();

        clickDrawer(main, R.id.menu_csv_export);
        ((AlertDialog) TestBook.latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The CSV export starts a chooser that wraps the actual send intent.
        Intent chooser = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The receiving app can only open the content URI if the send intent carries the
        // read-grant flag.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The folder is lower case in the content URI (csv_export) but CSV_Export under the files
        // folder.
        String csv = shared(send, "csv_export/Data.csv", "CSV_Export/Data.csv");
        String day = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
        // The text starts with a byte order mark. Each field is quoted and followed by a
        // semicolon. The expense is signed negative, amounts carry grouping, a transfer shows both
        // accounts joined by an arrow, and an entry without a person reads No person. & and <>
        // stay unescaped in CSV.
        assertEquals("\ufeff"
                + "\"Food\";\"Bread & <jam>\";\"" + day + "\";\"-12.50\";\"Cash\";\"Anna\";\"fresh\";\n"
                + "\"Salary\";\"Pay\";\"" + day + "\";\"1,000.00\";\"Checking account\";\"No person\";\"\";\n"
                + "\"Transfer\";\"Transfer\";\"" + day + "\";\"300.00\";\"Cash -> Checking account\";\"No person\";\"\";\n",
                csv);
    }

    @Test
    public void htmlExportOfThisMonthIsShared() throws Exception {
        smallBook().close();
        grantAll();
        MainActivity main = TestBook.startMain().get();

        clickDrawer(main, R.id.menu_html_export);
        // The HTML export starts the send intent directly, without a chooser.
        Intent send = waitFor(() -> shadowOf(main).getNextStartedActivity());
        String html = shared(send, "html_export/Data.html", "Html_Export/Data.html");
        String day = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
        assertTrue(html, html.contains("<title>" + new DateHelper(main).getMonthYearString() + "</title>"));
        // 987.50 is 1,000.00 of income minus 12.50 for Bread. The 300.00 transfer and last month's
        // 7.00 do not count toward it.
        assertTrue(html, html.contains("<td class=\"sum\">$987.50</td>"));
        // Each indexOf is -1 when its block is missing. In the HTML, the note and the transfer
        // arrow are escaped as entities.
        int[] order = {
                html.indexOf("<h1>Income</h1><h2>Salary</h2><p><span class=\"sum\">$1,000.00</span> <span>$0.00</span>"),
                html.indexOf("<tr><td>Pay</td><td>$1,000.00</td><td>" + day + "</td><td>No person</td><td>Checking account</td><td></td></tr>"),
                html.indexOf("<h1>Expenses</h1><h2>Food</h2><p><span class=\"sum\">$12.50</span> <span>$300.00</span>"),
                html.indexOf("<tr><td>Bread &amp; &lt;jam&gt;</td><td>$12.50</td><td>" + day + "</td><td>Anna</td><td>Cash</td><td>fresh</td></tr>"),
                html.indexOf("<h1>Transfer</h1><h2>Transfer</h2><p><span class=\"sum\"></span> <span></span>"),
                html.indexOf("<tr><td>Transfer</td><td>$300.00</td><td>" + day + "</td><td>No person</td><td>Cash -&gt; Checking account</td><td></td></tr>")};
        // Each index must exceed the one before, and the first must exceed 0. This proves every
        // block exists and that Income, Expenses and Transfer appear in that order.
        for (int i = 0; i < order.length; i++)
            assertTrue(html, order[i] > (i == 0 ? 0 : order[i - 1]));
        // Last month's entry must not appear in this month's export.
        assertFalse(html, html.contains("Old"));
    }

    /** Income, an expense with a person and a note to escape, a transfer, and an expense of last month. */
    private static MyDataSource smallBook() {
        MyDataSource book = TestBook.book();
        // Accounts and persons are initialised first, so entries can use account uuids "1" and "2"
        // and person p1. The expected exports show "1" as Cash, "2" as Checking account, and "0"
        // as No person.
        book.initAccounts(TestBook.context());
        book.initPersons(TestBook.context());
        book.createPerson(new PersonItem("p1", "Anna"));
        Category food = TestBook.category(book, "Food", true, 300);
        TestBook.category(book, "Salary", false, 0);
        Date now = new Date();
        book.createEntry(new Entry(null, "Food", null, "Bread & <jam>", now, 12.5, false, now, "1", "p1", false, now, 1,
                Entry.MONTH, "fresh", 0, null));
        book.createEntry(new Entry(null, "Salary", null, "Pay", now, 1000.0, false, now, "2", "0", false, now, 1,
                Entry.MONTH, "", 0, null));
        // The transfer has no category, a transfer flag of 1 and a second account "2", which the
        // exports show as Cash -> Checking account.
        book.createEntry(new Entry(null, null, null, "Transfer", now, 300.0, false, now, "1", "0", false, now, 1,
                Entry.MONTH, "", 1, "2"));
        DateHelper last = new DateHelper(TestBook.context());
        // Steps back one month. The first day of that month dates Old outside the exported month.
        last.prevMonth();
        TestBook.entry(book, "Old", food, 7, last.getFirstOfCurrentMonth());
        return book;
    }

    /** The stream the send intent shares through the file provider, and the text of its file in the app's files. */
    private static String shared(Intent send, String uri, String file) throws Exception {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Both the CSV and the HTML export are shared with type text/html.
        assertEquals("text/html", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://de.torteria.app.file.provider/" + uri, stream.toString());
        return new String(Files.readAllBytes(new File(TestBook.context().getFilesDir(), file).toPath()), StandardCharsets.UTF_8);
    }

    private static void grantAll() {
        grantStorage();
        shadowOf((Application) TestBook.context()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    private static void grantStorage() {
        Application app = (Application) TestBook.context();
        // Grants the permissions on the shadow application, so later permission checks by the
        // activity succeed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Opens the drawer and taps the item, as the user does. */
    private static void clickDrawer(MainActivity main, int itemId) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Settles after opening the drawer, so its menu item views exist before the search.
        TestBook.settle();
        // Finds the menu item's view by its item id, because drawer items are
        // NavigationMenuItemViews rather than views with that id.
        View item = find(main.findViewById(R.id.nav_view), v -> v instanceof NavigationMenuItemView
                && ((NavigationMenuItemView) v).getItemData().getItemId() == itemId);
        item.performClick();
        TestBook.settle();
    }

    private static View waitForText(MainActivity main, String text) throws Exception {
        // Searches the whole window for a TextView whose text equals the given text exactly.
        // Returns null once waitFor gives up.
        return waitFor(() -> find(main.getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())));
    }

    /**
     * Depth-first, parent before children. Returns the first view that matches, or null when none
     * does.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until the worker thread of a job has given a result, for at most a minute. */
    private static <T> T waitFor(Callable<T> result) throws Exception {
        // 3000 rounds with a 20 ms sleep each make the minute. Each round first idles the main
        // looper so posted results run, then asks the condition. null and Boolean.FALSE mean not
        // yet, and any other value, TRUE included, is returned. After the last round the method
        // returns null, and the caller's assertion fails on it.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        return null;
    }
}

/*
 * Runs the app's Google account, Drive sync and sharing screens under Robolectric against a local
 * Drive server that is started before each test and stopped after it. Each test stores preferences
 * and writes a book through TestBook. It then starts MainActivity or SharingActivity through
 * helpers that record their controllers, taps drawer items or dialog buttons, and polls with
 * waitFor while the app's worker threads finish. Results are read from visible view and dialog
 * texts, from preferences and the book, and from the Drive server through a separate Drive client.
 * Two tests point the drive.rootUrl property at raw loopback servers that stall or refuse
 * requests.
 */
package de.torteria.app;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import de.torteria.drivestub.DriveServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 48-50: Google sign-in from the drawer header, the Drive sync of the book and of the receipt photos, and
 * SharingActivity, against the Drive replacement started on loopback. A second device is a second app data folder:
 * its book (the databases folder) and its photo folder are swapped in while no activity runs; the account is the same.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * Account that signedIn stores for the app and that the helper Drive client acts as when it
     * reads the server.
     */
    private static final String MAIL = "anna.berg@example.com";
    /**
     * Second address, given writer access to the sync file or photo folder; roles() reports it as
     * this address followed by =writer.
     */
    private static final String EDITOR = "bob@example.com";

    /**
     * Root URL of the server started in setUp. drive() always uses this value, so checks reach
     * that server even after a test points drive.rootUrl elsewhere.
     */
    private String rootUrl;

    @Before
    public void setUp() throws IOException {
        rootUrl = DriveServer.start();
        // Tests that redirect the app overwrite this property, and tearDown clears it after every
        // test.
        System.setProperty("drive.rootUrl", rootUrl);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        DriveServer.stop();
        System.clearProperty("drive.rootUrl");
    }

    // ---- job 48 ----

    @Test
    public void signInFromDrawerHeaderShowsAndStoresTheAccount() throws Exception {
        Context context = TestBook.context();
        // A real 8x8 PNG on disk, so its file URI can be passed as the profile photo URL and then
        // be loaded back from profile_photo.png.
        java.io.File photo = new java.io.File(context.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);

        // Cancelled: a snack with the status, nothing stored.
        nav.findViewById(R.id.layoutDrawerHeader).performClick();
        // Clicking the header starts the sign-in intent for a result, so the next
        // started-for-result intent is that request.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        // A cancelled result with no data must leave pref_google_account unset and only report a
        // status.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        TestBook.settle();
        assertTrue(texts(main).contains("signInResult:failed code=12501"));
        assertNull(PrefHelper.readPref(context, "pref_google_account"));

        nav.findViewById(R.id.layoutDrawerHeader).performClick();
        signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, MAIL)
                .putExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME, "Anna Berg")
                .putExtra(GoogleSignInClient.EXTRA_PHOTO_URL, Uri.fromFile(photo).toString()));
        TextView mail = nav.findViewById(R.id.mail);
        // The header is filled in after the result is handled, so the mail field is polled rather
        // than read at once.
        waitFor(() -> MAIL.equals(mail.getText().toString()));

        assertEquals("Anna Berg", ((TextView) nav.findViewById(R.id.name)).getText().toString());
        assertEquals(MAIL, PrefHelper.readPref(context, "pref_google_account"));
        assertEquals("Anna Berg", PrefHelper.readPref(context, "pref_google_account_name"));
        assertTrue(Util.loadBitmap(context, "profile_photo.png") != null);
    }

    // ---- job 49 ----

    @Test
    public void syncUploadsTheBookThenMergesItOnASecondDeviceAndBack() throws Exception {
        signedIn();
        MyDataSource book = TestBook.book();
        Category food = TestBook.category(book, "Food", true, 100);
        TestBook.entry(book, "Bread", food, 2.5, new Date());
        // Coffee gets the fixed uuid coffee, so the second device can create an entry with the
        // same uuid and the merge must choose between the two versions.
        Entry coffee = entry(book, "coffee", "Coffee", food, 1.0);
        book.close();

        // First sync on a book with no sync file yet: it uploads one, and afterwards exactly one
        // BBSync.bin exists.
        sync(startMain());
        // Read from shownBeforeRestart because the message was on the screen that finished, not on
        // the restarted one.
        assertTrue(shownBeforeRestart.contains("File BBSync.bin saved in Google Drive"));
        assertEquals(1, syncFiles(MAIL).size());

        // Second device: same account, but its own book and photo folder, empty the first time.
        otherDevice();
        book = TestBook.book();
        food = TestBook.category(book, "Food", true, 100);
        Entry milk = TestBook.entry(book, "Milk", food, 1.2, new Date());
        // Coffee's dates come from new Date(), so the pause keeps this version later than the
        // earlier entries, and 2.00 wins over 1.00.
        Thread.sleep(5);
        entry(book, "coffee", "Coffee", food, 2.0);
        book.close();
        // Bread 2.50 from the other side, Milk 1.20 and this side's newer Coffee 2.00.
        assertTrue(texts(sync(startMain())).contains("Month: -$5.70"));

        // Back on the first device, whose book still has only Bread and Coffee 1.00. Its sync must
        // bring in Milk and the 2.00 Coffee.
        otherDevice();
        sync(startMain());
        book = TestBook.book();
        assertEquals("Milk", book.getEntry(milk.getUuid()).getName());
        assertEquals(2.0, book.getEntry(coffee.getUuid()).getValue(), 0.001);
        book.close();
        // Both devices synced through the same file, so the count stays at one.
        assertEquals(1, syncFiles(MAIL).size());
    }

    @Test
    public void withNoAccountStoredTheAccountPickedSyncs() throws Exception {
        MyDataSource book = TestBook.book();
        TestBook.entry(book, "Bread", TestBook.category(book, "Food", true, 100), 2.5, new Date());
        book.close();
        MainActivity main = startMain();
        tapDrawer(main, R.id.menu_sync_all);
        // With no stored account, tapping sync starts an account picker for a result instead of
        // syncing.
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, MAIL));
        // A successful sync ends with the screen finishing, so isFinishing marks the end of the
        // sync.
        waitFor(main::isFinishing);
        assertEquals(MAIL, PrefHelper.readPref(TestBook.context(), "pref_google_account"));
        assertEquals(1, syncFiles(MAIL).size());
    }

    @Test
    public void severalSyncFilesShowTheMessageAndChangeNothing() throws Exception {
        signedIn();
        Drive drive = drive(MAIL);
        // Two sync files of one byte each. Neither may be merged into the book or rewritten.
        for (int i = 0; i < 2; i++)
            drive.files().insert(new File().setTitle("BBSync.bin"), new ByteArrayContent("application/binary", new byte[]{1})).execute();
        MyDataSource book = TestBook.book();
        TestBook.entry(book, "Bread", TestBook.category(book, "Food", true, 100), 2.5, new Date());
        book.close();

        MainActivity main = startMain();
        tapDrawer(main, R.id.menu_sync_all);
        waitFor(() -> texts(main).contains(TestBook.context().getString(R.string.several_bbsync_bin_files)));
        assertFalse(main.isFinishing());
        // Both sizes are still 1, so no upload replaced either file.
        for (File file : syncFiles(MAIL))
            assertEquals(Long.valueOf(1), file.getFileSize());
        book = TestBook.book();
        // Only the local Bread entry remains.
        assertEquals(1, book.getAllEntries().size());
        book.close();
    }

    @Test
    public void aSecondTapWhileASyncRunsStartsNoSecondOne() throws Exception {
        signedIn();
        // A Drive that takes the requests and answers none until the test does.
        try (ServerSocket stalled = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            List<Socket> taken = Collections.synchronizedList(new ArrayList<>());
            // accept throws an IOException once the try-with-resources closes the server socket,
            // which ends this loop and the thread.
            new Thread(() -> {
                try {
                    while (true)
                        taken.add(stalled.accept());
                } catch (IOException closed) {
                }
            }).start();
            // Points the app at the stalled socket; the next setUp sets the server URL again.
            System.setProperty("drive.rootUrl", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + stalled.getLocalPort() + "/");
            MainActivity main = startMain();
            tapDrawer(main, R.id.menu_sync_all);
            // One connection means the first sync is now blocked waiting for an answer.
            waitFor(() -> taken.size() == 1);
            tapDrawer(main, R.id.menu_sync_all);
            // Gives a second sync, if one had started, time to connect before the count is
            // checked.
            Thread.sleep(300);
            TestBook.settle();
            assertEquals(1, taken.size());
            // Answering the held request with 503 and closing the socket lets the running sync
            // fail. Its error text must then show, and the screen must not finish.
            try (Socket socket = taken.get(0)) {
                socket.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            }
            waitFor(() -> texts(main).contains("503 Service Unavailable"));
            assertFalse(main.isFinishing());
        }
    }

    @Test
    public void aSyncFileThatFailsToDownloadIsNeitherOverwrittenNorDoubled() throws Exception {
        signedIn();
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // The listed file's downloadUrl is ROOTf1, which becomes this server's address followed by
        // f1. The download is therefore GET /f1, whose path does not end in /files, so it gets a
        // 503.
        HttpServer failing = failingDrive(asked, "{\"items\": [{\"id\": \"f1\", \"title\": \"BBSync.bin\", \"downloadUrl\": \"ROOTf1\"}]}",
                null);
        try {
            MainActivity main = startMain();
            tapDrawer(main, R.id.menu_sync_all);
            waitFor(() -> texts(main).contains(main.getString(R.string.unknown_error)));
            // Exactly one list and one download: after the failed download, no upload and no
            // second file is attempted.
            assertEquals("[GET /drive/v2/files, GET /f1]", asked.toString());
            assertFalse(main.isFinishing());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void theSyncFileIsLookedForOnEachFurtherPage() throws Exception {
        signedIn();
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // The first page is empty but names page p2, and the second page is empty too, so the sync
        // file is found on neither page.
        HttpServer failing = failingDrive(asked, "{\"items\": [], \"nextPageToken\": \"p2\"}", "{\"items\": []}");
        try {
            MainActivity main = startMain();
            tapDrawer(main, R.id.menu_sync_all);
            waitFor(() -> asked.size() == 3);
            // The second list carries pageToken=p2. Only after that page also comes back empty
            // does the app post an upload.
            assertEquals("[GET /drive/v2/files, GET /drive/v2/files, POST /upload/drive/v2/files]", asked.toString());
        } finally {
            failing.stop(0);
        }
    }

    /**
     * A Drive that answers the sync file's list (its second page with page2; ROOT stands for its address) and every
     * other request with an error.
     */
    private static HttpServer failingDrive(List<String> asked, String list, String page2) throws IOException {
        // Port 0 on loopback picks a free port, and a backlog of 0 leaves the system default.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // Records each request as method plus path, without the query, in the order the
            // requests arrive.
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // A request with no query gives the string "null", which holds no pageToken, so it
            // gets the first page.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            // Only paths ending in /files get JSON: page2 when the query names p2, and list
            // otherwise. An upload to /upload/drive/v2/files also ends in /files and so also gets
            // list. Any other path gets null.
            String answer = !exchange.getRequestURI().getPath().endsWith("/files") ? null
                    : query.contains("pageToken=p2") ? page2 : list;
            // The property is read when a request arrives, by which time the lines below have set
            // it to this server, so ROOT turns into this server's address.
            byte[] body = answer == null ? new byte[0] : answer.replace("ROOT", System.getProperty("drive.rootUrl"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // A null answer is sent as 503 with -1, meaning no body. A 200 declares the exact body
            // length before the bytes are written.
            exchange.sendResponseHeaders(answer == null ? 503 : 200, answer == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // Redirects the app to this server; the caller stops the server in a finally block.
        System.setProperty("drive.rootUrl", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + failing.getAddress().getPort() + "/");
        return failing;
    }

    // ---- job 49, images ----

    @Test
    public void photosGoUpToBBImagesOnWifiAndComeDownOnTheOtherDevice() throws Exception {
        signedIn();
        // Photo sync is on and Wi-Fi is off, so the first syncs must leave the photos behind.
        PrefHelper.writePref(TestBook.context(), "sync_images", true);
        wifi(false);
        MyDataSource book = TestBook.book();
        Entry bread = TestBook.entry(book, "Bread", TestBook.category(book, "Food", true, 100), 2.5, new Date());
        book.close();
        // A receipt file named from the entry's uuid, holding seven known bytes that are compared
        // whole after the round trip.
        java.io.File receipt = Util.createImgFile(bread.getUuid());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        try (OutputStream out = new FileOutputStream(receipt)) {
            out.write(jpeg);
        }

        // The first sync makes the sync file; the photos wait for Wi-Fi.
        MainActivity main = sync(sync(startMain()));
        Drive drive = drive(MAIL);
        assertTrue(drive.files().list().setQ("title='BBImages'").execute().getItems().isEmpty());
        wifi(true);
        // Granted on the sync file before the photo upload, so the new folder must carry the same
        // writer.
        drive.permissions().insert(syncFiles(MAIL).get(0).getId(),
                new Permission().setValue(EDITOR).setType("user").setRole("writer")).execute();
        sync(main);
        List<File> folders = drive.files().list().setQ("title='BBImages'").execute().getItems();
        assertEquals(1, folders.size());
        String folder = folders.get(0).getId();
        assertTrue(roles(drive, folder).contains(EDITOR + "=writer"));
        List<File> photos = drive.files().list().setQ("'" + folder + "' in parents").execute().getItems();
        assertEquals(receipt.getName(), photos.get(0).getTitle());
        // A name that leads out of the photo folder is not downloaded.
        drive.files().insert(new File().setTitle("../escape.jpg").setParents(Collections.singletonList(
                new ParentReference().setId(folder))), new ByteArrayContent("image/jpeg", jpeg)).execute();

        otherDevice();
        // After the swap, the second device has no local copy of the receipt.
        assertFalse(receipt.exists());
        sync(startMain());
        assertArrayEquals(jpeg, readAll(receipt));
        // The folder one level above the receipt's folder is where ../escape.jpg would resolve.
        assertFalse(new java.io.File(receipt.getParentFile().getParentFile(), "escape.jpg").exists());
    }

    // ---- job 50 ----

    @Test
    public void sharingShowsOwnerAddsAnEditorAndRevokesIt() throws Exception {
        signedIn();
        Drive drive = drive(MAIL);
        // A sync file owned by MAIL with no other permission, so only the owner row shows.
        File sync = drive.files().insert(new File().setTitle("BBSync.bin"), new ByteArrayContent("application/binary", new byte[]{1})).execute();

        SharingActivity sharing = startSharing(null);
        waitFor(() -> sharing.findViewById(R.id.textViewEmail).getVisibility() == View.VISIBLE);
        assertEquals(MAIL, ((TextView) sharing.findViewById(R.id.textViewEmail)).getText().toString());
        // The person field shows the part of the address before @.
        assertEquals("anna.berg", ((TextView) sharing.findViewById(R.id.textViewPerson)).getText().toString());
        // There is no editor row yet.
        assertEquals(View.GONE, sharing.findViewById(R.id.textViewEmail1).getVisibility());

        // An address with spaces around it.
        sharing.findViewById(R.id.buttonAdd).performClick();
        TestBook.settle();
        AlertDialog ask = question();
        EditText address = findEditText(ask.getWindow().getDecorView());
        // The address is padded with spaces. The permission below is checked under the bare
        // address, so the input must be trimmed.
        address.setText("  " + EDITOR + " ");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Adding ends the screen, which starts its successor; that intent is reused below.
        waitFor(sharing::isFinishing);
        assertTrue(roles(drive, sync.getId()).contains(EDITOR + "=writer"));

        // The intent the finished screen started is opened again to show the new state.
        SharingActivity again = startSharing(shadowOf(sharing).getNextStartedActivity());
        waitFor(() -> again.findViewById(R.id.textViewEmail1).getVisibility() == View.VISIBLE);
        assertEquals(EDITOR, ((TextView) again.findViewById(R.id.textViewEmail1)).getText().toString());
        again.findViewById(R.id.buttonDel1).performClick();
        TestBook.settle();
        question().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        assertFalse(roles(drive, sync.getId()).contains(EDITOR + "=writer"));
    }

    @Test
    public void anEditorSeesTheSharingButCannotChangeIt() throws Exception {
        // Set up entirely through Drive as MAIL, the owner. The app's stored account is EDITOR, so
        // the app acts as the writer.
        Drive drive = drive(MAIL);
        File sync = drive.files().insert(new File().setTitle("BBSync.bin"), new ByteArrayContent("application/binary", new byte[]{1})).execute();
        drive.permissions().insert(sync.getId(), new Permission().setValue(EDITOR).setType("user").setRole("writer")).execute();
        PrefHelper.writePref(TestBook.context(), "pref_google_account", EDITOR);

        SharingActivity sharing = startSharing(null);
        // The editor row's delete button turning visible shows that the list has loaded.
        waitFor(() -> sharing.findViewById(R.id.buttonDel1).getVisibility() == View.VISIBLE);
        assertEquals(MAIL, ((TextView) sharing.findViewById(R.id.textViewEmail)).getText().toString());
        // Both controls must be disabled for a writer.
        assertFalse(sharing.findViewById(R.id.buttonAdd).isEnabled());
        assertFalse(sharing.findViewById(R.id.buttonDel1).isEnabled());
    }

    @Test
    public void withoutASyncFileSharingCreatesOneOrLoadsASharedOne() throws Exception {
        signedIn();
        MyDataSource book = TestBook.book();
        TestBook.entry(book, "Bread", TestBook.category(book, "Food", true, 100), 2.5, new Date());
        book.close();

        // With no sync file, the screen asks questions. Declining the first and accepting the
        // second leads to a document picker.
        SharingActivity sharing = startSharing(null);
        question().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestBook.settle();
        question().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBook.settle();
        IntentForResult pick = shadowOf(sharing).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        java.io.File picked = new java.io.File(TestBook.context().getCacheDir(), "picked.bin");
        picked.createNewFile();
        // An empty cache file is returned as the picked document; the app writes into it and
        // stores its URI.
        shadowOf(sharing).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(sharing::isFinishing);
        assertEquals(Uri.fromFile(picked).toString(), PrefHelper.readPref(TestBook.context(), "pref_shared_sync_file"));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(picked))) {
            // The written file must read back through ObjectInputStream with 12345 as its first
            // int.
            assertEquals(12345, in.readInt());
        }

        // Opened again after the first flow: accepting the single question now must leave exactly
        // one sync file on Drive.
        SharingActivity again = startSharing(shadowOf(sharing).getNextStartedActivity());
        question().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        List<File> files = syncFiles(MAIL);
        assertEquals(1, files.size());
    }

    // ---- helpers ----

    private final List<ActivityController<?>> running = new ArrayList<>();
    /**
     * Texts of the last screen that a sync finished, captured before the restarted screen replaces
     * it; only sync sets it.
     */
    private String shownBeforeRestart;

    /**
     * Stores MAIL as the app's account without going through the sign-in flow.
     */
    private static void signedIn() {
        PrefHelper.writePref(TestBook.context(), "pref_google_account", MAIL);
    }

    /**
     * Sets both the detailed and the coarse state, so either way of reading the Wi-Fi network
     * gives the same answer.
     */
    private static void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) TestBook.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Creates an entry with a caller-chosen uuid and every date set to now, and returns what
     * createEntry gives back.
     */
    private static Entry entry(MyDataSource book, String uuid, String name, Category category, double value) {
        Entry entry = new Entry(uuid, category.getUuid(), null, name, new Date(), value, false, new Date(),
                "0", "0", false, new Date(), 1, Entry.MONTH, "", 0, null);
        return book.createEntry(entry);
    }

    /**
     * Every started controller is kept in running so that otherDevice can end it.
     */
    private MainActivity startMain() {
        ActivityController<MainActivity> controller = TestBook.startMain();
        running.add(controller);
        return controller.get();
    }

    /** Taps menu_sync_all in the drawer, waits for the restart the sync ends with and starts the restarted screen. */
    private MainActivity sync(MainActivity main) throws Exception {
        tapDrawer(main, R.id.menu_sync_all);
        waitFor(main::isFinishing);
        TestBook.settle();
        shownBeforeRestart = texts(main);
        // The finishing screen started its successor; building from that intent continues as the
        // app does after its restart.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        running.add(again);
        TestBook.settle();
        return again.get();
    }

    /**
     * Fires the drawer item's action directly, without opening the drawer.
     */
    private static void tapDrawer(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
    }

    /** Ends every screen of this device, then swaps its book and photo folder with those of the other device. */
    private void otherDevice() {
        // Each controller goes through pause, stop and destroy before any folder moves. Clearing
        // the list keeps a later call from ending them twice.
        for (ActivityController<?> controller : running)
            controller.pause().stop().destroy();
        running.clear();
        // The parent of the database file is the whole databases folder, so every database file
        // moves together.
        swap(TestBook.context().getDatabasePath("budgetbook.db").getParentFile());
        swap(new java.io.File(MainActivity.getLocalImagePath()));
    }

    /**
     * Three renames exchange live with live-other through live-swap. The first time, live-other
     * does not exist: live moves to -swap, nothing moves to live, and -swap becomes -other. Live
     * is then gone and the new device starts empty, and the next call moves everything back.
     */
    private static void swap(java.io.File live) {
        java.io.File aside = new java.io.File(live.getPath() + "-other");
        java.io.File tmp = new java.io.File(live.getPath() + "-swap");
        live.renameTo(tmp);
        aside.renameTo(live);
        tmp.renameTo(aside);
    }

    /**
     * A null intent starts the screen plainly; otherwise the intent started by the previous screen
     * is reused.
     */
    private SharingActivity startSharing(Intent intent) {
        if (intent == null)
            intent = new Intent(TestBook.context(), SharingActivity.class);
        ActivityController<SharingActivity> controller = Robolectric.buildActivity(SharingActivity.class, intent).setup();
        running.add(controller);
        return controller.get();
    }

    /**
     * A client of its own, acting as the given mail with DRIVE_FILE scope against rootUrl rather
     * than the property, so it reaches the server even while the app points elsewhere.
     */
    private Drive drive(String mail) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(TestBook.context(),
                Collections.singletonList(DriveScopes.DRIVE_FILE)).setSelectedAccountName(mail);
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setRootUrl(rootUrl).build();
    }

    private List<File> syncFiles(String mail) throws IOException {
        // Queries by exact title, so a file with that title counts whatever folder it is in.
        return drive(mail).files().list().setQ("title='BBSync.bin'").execute().getItems();
    }

    private static List<String> roles(Drive drive, String fileId) throws IOException {
        List<String> roles = new ArrayList<>();
        for (Permission permission : drive.permissions().list(fileId).execute().getItems())
            roles.add(permission.getEmailAddress() + "=" + permission.getRole());
        return roles;
    }

    /** The app's question dialog once it is shown (not the progress dialog of a worker thread). */
    private static AlertDialog question() throws Exception {
        waitFor(() -> TestBook.latestDialog() instanceof AlertDialog && TestBook.latestDialog().isShowing());
        return (AlertDialog) TestBook.latestDialog();
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The texts shown in the activity's window and in every open dialog, one a line. */
    private static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        // Dialogs that were shown are filtered down to those still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /**
     * A hidden view's whole subtree is skipped, so texts inside GONE or INVISIBLE parents never
     * count.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static byte[] readAll(java.io.File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.readAllBytes();
        }
    }

    /** Runs the main looper until the worker threads of the app have brought the condition about (10 s at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Stops settling as soon as the condition holds. After 100 rounds, the final check
        // decides, and a false condition fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++)
            TestBook.settle();
        assertTrue(condition.call());
    }
}

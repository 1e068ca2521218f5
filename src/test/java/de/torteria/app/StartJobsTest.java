/*
 * Robolectric tests of what happens around the start of the app: consent and the default book on a
 * fresh install, restoring a found backup, data migrations, ad requests, change log, rating
 * prompt, reminder alarms, HTML pages and widgets. Many flows finish MainActivity and start a new
 * one, so next follows the started intent and sets up the successor before the checks go on.
 * ShadowAdRequestBuilder records the network extras of each ad request, so the "npa" value can be
 * read. dialogWith searches Robolectric's list of shown dialogs, which outlives the activities;
 * that is why tests call ShadowDialog.reset before a relaunch.
 */
package de.torteria.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 15: first start, start-up migrations, consent, ads, change log, rating prompt, reminders, info pages, widgets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartJobsTest.ShadowAdRequestBuilder.class, StartJobsTest.ShadowWidgetHost.class})
public class StartJobsTest {

    /** Keeps the network extras an ad request is built with (the AdMob stand-in keeps nothing). */
    @Implements(AdRequest.Builder.class)
    public static class ShadowAdRequestBuilder {
        /**
         * Static, so every builder's shadow adds to one list. setUp clears it, and tests clear it
         * again right before the launch they check, so index 0 holds that launch's first request.
         */
        static final List<Bundle> extras = new ArrayList<>();
        /**
         * The real builder is returned from the shadowed method, so chained builder calls keep
         * working.
         */
        @RealObject
        AdRequest.Builder builder;

        @Implementation
        protected AdRequest.Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.add(networkExtras);
            return builder;
        }
    }

    /** The widget host also takes views updated by provider name, as the launcher does. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        /**
         * ShadowAppWidgetManager keeps views per widget id. Forwarding an update by provider name
         * to every id of that provider lets widgets made with createWidget show it.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = TestBook.context();
        ShadowAdRequestBuilder.extras.clear();
    }

    // ---- job 1: first start ----

    @Test
    public void firstStartAsksConsentThenCreatesTheDefaultBook() {
        // With fragments off, MainActivity adds nothing to R.id.content, as the consent test
        // checks. The first start shows the consent dialog and the default-categories question
        // together.
        MainActivity.setShowFragments(false);
        MainActivity first = launch().get();
        assertNotNull(dialogWith(R.id.switchPersonalized));
        assertNotNull(dialogWith(context.getString(R.string.default_cats)));

        // consent first: non-personalised, OK
        Dialog consent = dialogWith(R.id.switchPersonalized);
        ((Switch) consent.findViewById(R.id.switchPersonalized)).setChecked(false);
        // Unchecking personalised ads and confirming stores the choice and restarts MainActivity,
        // which next follows.
        consent.findViewById(R.id.showPersonalized).performClick();
        MainActivity second = next(first, MainActivity.class).get();
        TestBook.settle();
        // Accepting the defaults creates eight categories, groceries with a budget of 300 and
        // salary as income.
        click(dialogWith(context.getString(R.string.default_cats)), Dialog.BUTTON_POSITIVE);

        MyDataSource book = TestBook.book();
        ArrayList<Category> categories = book.getAllCategories(new Date());
        assertEquals(8, categories.size());
        assertNotNull(book.getCategory(context.getString(R.string.groceries), new Date()));
        assertEquals(300.0, book.getCategory(context.getString(R.string.groceries), new Date()).getBudget(), 0.001);
        assertEquals(0, book.getCategory(context.getString(R.string.salary), new Date()).getIsExpense());

        // That answer restarts the activity once more. Afterwards the book holds four accounts,
        // and the first person carries the no_person name.
        next(second, MainActivity.class);
        TestBook.settle();
        assertEquals(4, book.getAllAccounts().size());
        assertEquals(context.getString(R.string.no_person), book.getAllPersons().get(0).getName());
        book.close();
    }

    @Test
    public void firstStartWithoutDefaultsLeavesTheBookEmpty() {
        TestBook.firstStartAnswered();
        MainActivity first = launch().get();
        click(dialogWith(context.getString(R.string.default_cats)), Dialog.BUTTON_NEGATIVE);
        // Clears the list of shown dialogs so the declined question of the first activity cannot
        // be found again.
        ShadowDialog.reset();

        MainActivity second = next(first, MainActivity.class).get();
        TestBook.settle();
        // Once answered, the question does not return, and the restarted screen gets its content
        // fragment over an empty book.
        assertNull(dialogWith(context.getString(R.string.default_cats)));
        assertNotNull(second.getSupportFragmentManager().findFragmentById(R.id.content));
        MyDataSource book = TestBook.book();
        assertEquals(0, book.getAllCategories(new Date()).size());
        book.close();
    }

    @Test
    public void firstStartOffersAFoundBackupAndRestoresIt() {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Rent", true, 700);
        // The backup goes into a folder on external storage, then the database is deleted. The
        // launch therefore sees a fresh install with a backup present, and the storage permissions
        // let the app read it.
        File dir = new File(Environment.getExternalStorageDirectory(), "TorteRiaBook");
        dir.mkdirs();
        book.writeFile(new File(dir, "Backup.bin").getPath(), context, new DateHelper(context), false);
        book.close();
        context.deleteDatabase("budgetbook.db");
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        TestBook.firstStartAnswered();
        MainActivity main = launch().get();
        // A found backup takes the place of the default-categories question.
        assertNull(dialogWith(context.getString(R.string.default_cats)));
        click(dialogWith(context.getString(R.string.backup_found)), Dialog.BUTTON_POSITIVE);
        // The restore ends by starting MainActivity again, so the loop settles up to 50 times
        // until a started activity appears.
        for (int i = 0; i < 50 && shadowOf(main).peekNextStartedActivity() == null; i++) TestBook.settle();

        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        book = TestBook.book();
        // The budget of 700 written into the backup shows that the data came back.
        assertEquals(700.0, book.getCategory("Rent", new Date()).getBudget(), 0.001);
        book.close();
    }

    // ---- job 2: start-up migrations ----

    @Test
    public void startMigratesStartBalancesOffsetAndMonthBudgets() {
        // The old single StartBalance of 250 must move to the checking account's month start.
        MyDataSource book = TestBook.book();
        Category food = TestBook.category(book, "Food", true, 100);
        book.initAccounts(context);
        Date month = new DateHelper(context).getFirstOfMonthWithoutOffset();
        book.createStartBalance(new StartBalance(month, 250.0, new Date()));
        // The entry built with null in its first three fields is the one the start marks deleted;
        // the category-backed "kept" entry stays.
        Entry orphan = new Entry(null, null, null, "orphan", new Date(), 5.0, false, new Date(),
                "0", "0", false, new Date(), 1, Entry.MONTH, "", 0, null);
        book.createEntry(orphan);
        TestBook.entry(book, "kept", food, 7, new Date());
        // i runs from 0 to 1000 inclusive, so this makes 1001 month budgets, one per day from the
        // epoch. All of them are removed, while the 1000 of the next test are kept.
        for (int i = 0; i <= 1000; i++) {
            MonthBudget budget = new MonthBudget();
            budget.setUuidCat("Food");
            budget.setMonth(new Date(i * 86400000L));
            budget.setBudget(1);
            book.createMonthBudget(budget);
        }
        // The old key's 25 becomes 5 in pref_offset1; the next test turns 5 into 16.
        PrefHelper.writePref(context, "pref_offset", 25);

        TestBook.startMain();

        // the old start balance goes to the checking account, the others get 0, the old row is zeroed
        for (Account account : book.getAllAccounts()) {
            // Only the account named like the checking account gets 250; every other account gets
            // 0.
            double expected = account.getName().equals(context.getString(R.string.giro)) ? 250 : 0;
            assertEquals(account.getName(), expected, book.getMonthStart(account.getUuid(), month).getBalance(), 0.001);
        }
        assertEquals(0, book.getAllStartBalances().get(0).getBalance(), 0.001);
        for (Entry entry : book.getAllEntries()) assertEquals(entry.getName(), entry.getName().equals("orphan"), entry.isDeleted());
        // The default of 100 makes a missing key fail.
        assertEquals(5, PrefHelper.readPrefInt(context, "pref_offset1", 100));
        assertEquals(0, book.getCount("month_budget"));
        book.close();
    }

    @Test
    public void migrationsWithoutCheckingAccountSmallOffsetAndFewBudgets() {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Food", true, 100);
        // No account carries the checking-account name; the 80 lands on account "a", and "b" gets
        // 0.
        book.createAccount(new Account("a", "Bank"));
        book.createAccount(new Account("b", "Wallet"));
        Date month = new DateHelper(context).getFirstOfMonthWithoutOffset();
        book.createStartBalance(new StartBalance(month, 80.0, new Date()));
        for (int i = 0; i < 1000; i++) {
            MonthBudget budget = new MonthBudget();
            budget.setUuidCat("Food");
            budget.setMonth(new Date(i * 86400000L));
            budget.setBudget(1);
            book.createMonthBudget(budget);
        }
        PrefHelper.writePref(context, "pref_offset", 5);

        TestBook.startMain();

        assertEquals(80, book.getMonthStart("a", month).getBalance(), 0.001);
        assertEquals(0, book.getMonthStart("b", month).getBalance(), 0.001);
        assertEquals(16, PrefHelper.readPrefInt(context, "pref_offset1", 100));
        assertEquals(1000, book.getCount("month_budget"));
        book.close();
    }

    // ---- job 3: consent dialog ----

    @Test
    public void consentChoiceIsStoredAndAppliedAfterTheRestart() {
        MainActivity.setShowFragments(false);
        // Marking 1.0 as seen keeps the change log from popping up, since 1.0 is what a launch
        // stores after showing it.
        PrefHelper.writePref(context, "changelog_last_version", "1.0");
        MainActivity first = launch().get();
        assertNull(first.getSupportFragmentManager().findFragmentById(R.id.content));
        Dialog consent = dialogWith(R.id.switchPersonalized);
        // Personalised ads are preset while no choice is stored.
        assertTrue(((Switch) consent.findViewById(R.id.switchPersonalized)).isChecked());
        ((Switch) consent.findViewById(R.id.switchPersonalized)).setChecked(false);
        consent.findViewById(R.id.showPersonalized).performClick();
        // Confirming stores non-personalised ads and finishes the activity so that it restarts.
        assertEquals(ConsentManager.ConsentState.SHOW_NON_PERSONALIZED_ADS, new ConsentManager(context).getConsentState());
        assertTrue(first.isFinishing());

        ShadowAdRequestBuilder.extras.clear();
        MainActivity second = next(first, MainActivity.class).get();
        // Only the restarted activity's requests are in the list; "1" in npa asks for
        // non-personalised ads.
        assertEquals("1", ShadowAdRequestBuilder.extras.get(0).getString("npa"));

        // from the drawer: the stored choice is preset, personalised is chosen now
        drawer(second, R.id.menu_privacy_policy);
        // The privacy item of the drawer reopens the consent dialog preset with the stored choice.
        // Switching to personalised ads gives "0" after the next restart.
        consent = dialogWith(R.id.switchPersonalized);
        assertFalse(((Switch) consent.findViewById(R.id.switchPersonalized)).isChecked());
        ((Switch) consent.findViewById(R.id.switchPersonalized)).setChecked(true);
        consent.findViewById(R.id.showPersonalized).performClick();
        ShadowAdRequestBuilder.extras.clear();
        next(second, MainActivity.class);
        assertEquals("0", ShadowAdRequestBuilder.extras.get(0).getString("npa"));
    }

    @Test
    public void consentCloseEndsTheAppAndAdFreeOpensTheStore() {
        MainActivity.setShowFragments(false);
        MainActivity first = launch().get();
        // Closing ends the app without storing a choice, so the next launch asks again.
        dialogWith(R.id.switchPersonalized).findViewById(R.id.close).performClick();
        assertTrue(first.isFinishing());
        assertEquals(ConsentManager.ConsentState.UNKNOWN, new ConsentManager(context).getConsentState());

        ShadowDialog.reset();
        MainActivity second = launch().get();
        // The ad-free button opens the store page of the ad-free app and finishes, still with no
        // choice stored.
        dialogWith(R.id.switchPersonalized).findViewById(R.id.buyProVersion).performClick();
        Intent store = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=de.torteria.adfree", store.getDataString());
        assertTrue(second.isFinishing());
        assertEquals(ConsentManager.ConsentState.UNKNOWN, new ConsentManager(context).getConsentState());
    }

    // ---- job 4: ads ----

    @Test
    public void bannersAskWithTheConsentAndFallBackToTheInHouseBanner() {
        MyDataSource book = TestBook.book();
        Category food = TestBook.category(book, "Food", true, 100);
        book.close();
        MainActivity main = TestBook.startMain().get();
        assertEquals("1", ShadowAdRequestBuilder.extras.get(0).getString("npa"));
        // The network banner stays invisible while the in-house banner shows; tapping the in-house
        // banner opens the ad-free store page.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.adView).getVisibility());
        View inHouse = main.findViewById(R.id.inHouseAd);
        assertEquals(View.VISIBLE, inHouse.getVisibility());
        inHouse.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=de.torteria.adfree",
                shadowOf(main).getNextStartedActivity().getDataString());

        ShadowAdRequestBuilder.extras.clear();
        // CategoryActivity is opened with a category uuid and a time in milliseconds, and it asks
        // for its banner with the same npa value.
        Intent intent = new Intent(context, CategoryActivity.class).putExtra("categoryUuid", food.getUuid())
                .putExtra("Date", new Date().getTime());
        Robolectric.buildActivity(CategoryActivity.class, intent).setup();
        assertEquals("1", ShadowAdRequestBuilder.extras.get(0).getString("npa"));
    }

    @Test
    public void interstitialGateOpensTheEntryScreens() {
        MyDataSource book = TestBook.book();
        Category food = TestBook.category(book, "Food", true, 100);
        book.close();
        MainActivity main = TestBook.startMain().get();
        // fab_toggle leads to EntryActivity once the looper has run. CategoryActivity's fab does
        // the same and passes its category's uuid.
        main.findViewById(R.id.fab_toggle).performClick();
        TestBook.settle();
        assertEquals(EntryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Intent intent = new Intent(context, CategoryActivity.class).putExtra("categoryUuid", food.getUuid())
                .putExtra("Date", new Date().getTime());
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        category.findViewById(R.id.fab).performClick();
        TestBook.settle();
        Intent entry = shadowOf(category).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(food.getUuid(), entry.getStringExtra("categoryUuid"));
    }

    // ---- job 5: change log ----

    @Test
    public void changeLogOnTheFirstStartOfAVersionAndFromTheDrawer() {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Food", true, 100);
        book.close();
        TestBook.firstStartAnswered();
        // The stored last version 0.9 differs from 1.0, so the change log shows, and OK records
        // 1.0.
        PrefHelper.writePref(context, "changelog_last_version", "0.9");
        MainActivity main = launch().get();
        click(dialogWith(context.getString(R.string.changelog_title)), Dialog.BUTTON_POSITIVE);
        assertEquals("1.0", PrefHelper.readPref(context, "changelog_last_version", ""));

        ShadowDialog.reset();
        MainActivity.setShowFragments(false);
        // Relaunching at 1.0 shows no change log; the drawer item opens it on demand.
        main = launch().get();
        assertNull(dialogWith(context.getString(R.string.changelog_title)));
        drawer(main, R.id.menu_change_log);
        assertNotNull(dialogWith(context.getString(R.string.changelog_title)));
    }

    // ---- job 6: rating prompt ----

    @Test
    public void ratingPromptOnTheTenthStartOnlyOnce() {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Food", true, 100);
        book.close();
        ActivityController<MainActivity> controller = TestBook.startMain();
        // startMain counts as the first start, and the loop adds eight more for nine in all, none
        // of which prompts.
        for (int i = 2; i < 10; i++) controller.pause().stop().start().resume();
        assertNull(dialogWith(context.getString(R.string.rate_title)));

        // The tenth start shows the prompt, and yes opens the store page of this app.
        controller.pause().stop().start().resume();
        click(dialogWith(context.getString(R.string.rate_title)), Dialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=de.torteria.app",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());

        ShadowDialog.reset();
        // An eleventh start does not prompt again.
        controller.pause().stop().start().resume();
        assertNull(dialogWith(context.getString(R.string.rate_title)));
    }

    // ---- job 7: reminders ----

    @Test
    public void reminderOpensANewEntryThatClosesOnSave() {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Food", true, 100);
        book.close();
        TestBook.startMain();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // The start schedules two repeating alarms, both in the future: a daily one at hour 20 for
        // AlarmReceiver and a weekly one on a Sunday for AlarmReceiver2.
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar first = Calendar.getInstance();
            first.setTimeInMillis(alarm.triggerAtTime);
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            if (intent.getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
                daily = alarm;
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
                assertEquals(20, first.get(Calendar.HOUR_OF_DAY));
            } else {
                assertEquals(AlarmReceiver2.class.getName(), intent.getComponent().getClassName());
                assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
                assertEquals(Calendar.SUNDAY, first.get(Calendar.DAY_OF_WEEK));
            }
        }

        // Firing the daily alarm posts a notification whose content intent opens EntryActivity
        // marked fromReminder.
        shadowOf(alarms).fireAlarm(daily);
        TestBook.settle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("fromReminder", false));

        // Opened with that extra, the entry screen finishes on save, and Bakery becomes the book's
        // only entry.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, open).setup().get();
        ((EditText) entry.findViewById(R.id.editTextName)).setText("Bakery");
        ((EditText) entry.findViewById(R.id.editTextActValue)).setText("4");
        shadowOf(entry).clickMenuItem(R.id.menu_save);
        assertTrue(entry.isFinishing());
        book = TestBook.book();
        assertEquals("Bakery", book.getAllEntries().get(0).getName());
        book.close();
    }

    // ---- job 8: info pages ----

    @Test
    public void drawerOpensFaqLegalInfoAndPrivacyPages() throws Exception {
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Food", true, 100);
        book.close();
        MainActivity main = TestBook.startMain().get();
        drawer(main, R.id.menu_faq);
        assertPage(shadowOf(main).getNextStartedActivity(), "faq.html");
        drawer(main, R.id.menu_legal_info);
        assertPage(shadowOf(main).getNextStartedActivity(), "legal_info.html");
        drawer(main, R.id.menu_privacy_policy);
        dialogWith(R.id.switchPersonalized).findViewById(R.id.btnOpenPrivacy).performClick();
        assertPage(shadowOf(main).getNextStartedActivity(), "privacy.html");
    }

    private void assertPage(Intent intent, String asset) throws Exception {
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        // HtmlActivity's content is a WebView that loads the asset by its file URL. Opening the
        // asset directly throws, and so fails the test, if the file is not among the assets.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        context.getAssets().open(asset).close();
    }

    // ---- job 9: widgets ----

    @Test
    public void whiteWidgetShowsTheMonthAndOpensAppAndNewEntry() {
        MyDataSource book = TestBook.book();
        Category food = TestBook.category(book, "Food", true, 100);
        Category pay = TestBook.category(book, "Pay", false, 0);
        TestBook.entry(book, "today", food, 30, new Date());
        TestBook.entry(book, "pay", pay, 1000, new Date());
        book.close();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        View view = widgets.getViewFor(widgets.createWidget(WhiteWidget.class, R.layout.white_widget));
        // Income of 1000 and expense of 30 give 970 for both the sum and the current value.
        // Amounts go through Util's currency format, so the checks follow the locale.
        assertEquals(Util.getCurrencyFormat(context).format(970), text(view, R.id.textViewSum));
        assertEquals(Util.getCurrencyFormat(context).format(970), text(view, R.id.textViewCurrent));
        assertEquals(Util.getCurrencyFormat(context).format(30), text(view, R.id.textViewExpense));
        assertEquals(Util.getCurrencyFormat(context).format(1000), text(view, R.id.textViewIncome));

        view.findViewById(R.id.LinearLayout01).performClick();
        // Widget clicks start activities through the application context, hence the application
        // shadow's list of started activities.
        assertEquals(MainActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.buttonNew).performClick();
        assertEquals(EntryActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smallWidgetStartsANewEntry() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        View view = widgets.getViewFor(widgets.createWidget(Widget_1_1.class, R.layout.widget_1_1));
        view.findViewById(R.id.buttonimg).performClick();
        assertEquals(EntryActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ----

    private ActivityController<MainActivity> launch() {
        // Starts from the package's launcher intent, as the home screen would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        TestBook.settle();
        return controller;
    }

    /** The activity that the given one started last, started as Android would. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent;
        // Takes started intents until one names the wanted class, dropping intents without a
        // component, such as store views, and intents naming other classes.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        TestBook.settle();
        return controller;
    }

    /** Taps a button of an alert dialog; its handler runs from the main looper. */
    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        TestBook.settle();
    }

    private static void drawer(MainActivity main, int itemId) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        TestBook.settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The showing dialog that holds the text, or null. */
    private static Dialog dialogWith(String text) {
        // Looks only at dialogs still showing, because dismissed ones stay in Robolectric's list.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) return dialog;
        return null;
    }

    private static Dialog dialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        return null;
    }

    private static boolean holds(View view, String text) {
        // The whole text must be equal, so a TextView holding only part of the string does not
        // match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}

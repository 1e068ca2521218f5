package de.torteria.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: a book made through MyDataSource, and MainActivity started from its launcher intent
 * by a user who has already answered the first-start questions (consent, change log).
 */
final class TestBook {
    private TestBook() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The consent given (non-personalised ads) and the change log of this version read; static state of an earlier test reset. */
    static void firstStartAnswered() {
        Context context = context();
        MainActivity.setShowFragments(false);
        new ConsentManager(context).setConsentState(ConsentManager.ConsentState.SHOW_NON_PERSONALIZED_ADS);
        PrefHelper.writePref(context, "changelog_last_version", "1.0");
    }

    static MyDataSource book() {
        return MyDataSource.createOpenInstance(context());
    }

    static Category category(MyDataSource book, String name, boolean expense, double budget) {
        Category category = new Category(name, expense ? 1 : 0, budget, 0xFF3F51B5L, 0);
        category.setUuid(name);
        book.createCategory(category);
        return book.getCategory(name, new Date());
    }

    static Entry entry(MyDataSource book, String name, Category category, double value, Date date) {
        Entry entry = new Entry(null, category.getUuid(), null, name, date, value, false, new Date(),
                "0", "0", false, date, 1, Entry.MONTH, "", 0, null);
        return book.createEntry(entry);
    }

    /** First start answered, then MainActivity started as the launcher does, its start-up run and the main looper idle. */
    static ActivityController<MainActivity> startMain() {
        firstStartAnswered();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until worker threads that post back to it have had time to finish. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}

package de.torteria.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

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

    /**
     * Runs the main looper until no worker thread of the app is left running and nothing more is posted. The 10 s
     * timer of the in-house banner (MainActivity.setupAdView) is not waited for.
     */
    static void settle() {
        // Quiet three times in a row, since a thread just started shows no frames yet.
        for (int i = 0, quiet = 0; i < 500 && quiet < 3; i++) {
            boolean running = appThreadRunning();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = running || appThreadRunning() ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith("de.torteria.app.")) {
                    if (!declaredIn(frame.getClassName(), "setupAdView")) return true;
                    break;
                }
        }
        return false;
    }

    private static boolean declaredIn(String className, String method) {
        try {
            Method enclosing = Class.forName(className, false, TestBook.class.getClassLoader()).getEnclosingMethod();
            return enclosing != null && enclosing.getName().equals(method);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}

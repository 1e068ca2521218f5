package de.torteria.app;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import de.torteria.drivestub.DriveServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does: the launcher intent of the package, the activity's own start-up,
 * then prints the visible texts of the window and of any dialog and saves screenshots under target/.
 * A launcher, not a test: run it with  mvn test -Dtest=StartApp
 * The Drive replacement runs on a free loopback port meanwhile; with -Dsync.account=MAIL (and -Dsync.name="Given Family")
 * the run signs that account in from the drawer header, taps Sync in the drawer and shows the restarted screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String rootUrl = DriveServer.start();
        System.setProperty("drive.rootUrl", rootUrl);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String account = System.getProperty("sync.account");
        if (account != null)
            activity = signInAndSync(activity, account, System.getProperty("sync.name"), rootUrl);

        System.out.println("== Window of " + launcher.getSimpleName());
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        save(window, "start.png");
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("== Dialog " + (++n));
            View dialogWindow = dialog.getWindow().getDecorView();
            printTexts(dialogWindow);
            save(dialogWindow, "start-dialog" + n + ".png");
        }
        DriveServer.stop();
    }

    /**
     * Taps the drawer header and answers the sign-in stand-in with the account, then taps Sync in the drawer, prints
     * what the screen shows when the sync restarts it and returns the restarted screen.
     */
    private static Activity signInAndSync(Activity activity, String account, String name, String rootUrl) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.findViewById(R.id.layoutDrawerHeader).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account).putExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME, name));
        TextView mail = nav.findViewById(R.id.mail);
        for (int i = 0; i < 1000 && !account.equals(mail.getText().toString()); i++)
            idle();
        System.out.println("== Signed in: " + ((TextView) nav.findViewById(R.id.name)).getText() + " " + mail.getText());

        nav.getMenu().performIdentifierAction(R.id.menu_sync_all, 0);
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++)
            idle();
        idle();
        System.out.println("== Sync with the Drive replacement at " + rootUrl);
        printTexts(activity.getWindow().getDecorView());
        // The finished screen's dialogs go with it.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        return Robolectric.buildActivity(activity.getClass(), shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void save(View view, String name) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + file.getPath() + ")");
    }
}

package de.torteria.app;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flask.floatingactionmenu.FloatingActionMenu;
import com.github.ajalt.reprint.core.Reprint;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Static helpers shared by the screens, plus a single instance that holds the PIN lock state.
 */
public class Util {

    /**
     * The PIN is asked again when the app was left for longer than this. A cold start always
     * asks, since the instance starts locked.
     */
    private static final long PIN_TIMEOUT = 30 * 1000;

    /**
     * The ad unit id is not part of the code, so a placeholder stands here.
     */
    private static final String AD_UNIT_ID = "";

    private static final int COLOR_INCOME = 0xFF4CAF50;
    private static final int COLOR_EXPENSE = 0xFFF44336;

    private static Util instance;
    private static InterstitialAd preloadedAd;

    private long timestamp = 0;
    private boolean loggedIn = false;
    private boolean reprintInitialized = false;
    private AlertDialog pinDialog;
    private Activity pinActivity;

    public static synchronized Util getInstance() {
        if (instance == null) {
            instance = new Util();
        }
        return instance;
    }

    /**
     * Remembers when the app was last active; checkPin measures the time away from here.
     */
    public void setTimestampToNow() {
        timestamp = System.currentTimeMillis();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Flags the data as modified for other screens.
     */
    public void setAccountModified(boolean modified, Context context) {
        PrefHelper.writePref(context, "account_modified", modified);
    }

    /**
     * Locks the screen with the PIN dialog when a PIN is set and the app was away longer than
     * PIN_TIMEOUT, or is still locked. Without a PIN the app counts as logged in.
     */
    public void checkPin(final Activity act) {
        if (!reprintInitialized) {
            Reprint.initialize(act.getApplicationContext());
            reprintInitialized = true;
        }

        final String pin = PrefHelper.readPref(act, "pref_pin");
        if (pin == null || pin.length() == 0) {
            loggedIn = true;
            return;
        }
        if (loggedIn && System.currentTimeMillis() - timestamp <= PIN_TIMEOUT) {
            return;
        }
        loggedIn = false;

        // The dialog of this activity is still up, for example after the screen was switched off.
        if (pinDialog != null && pinDialog.isShowing() && pinActivity == act) {
            return;
        }
        showPinDialog(act, pin);
    }

    /**
     * A wrong PIN clears the field and keeps the dialog. The back key closes the locked
     * activity, so the screen below asks again when it comes back.
     */
    private void showPinDialog(final Activity act, final String pin) {
        View view = LayoutInflater.from(act).inflate(R.layout.pin_check, null);
        final EditText editTextPin = (EditText) view.findViewById(R.id.pin_check_edit);
        View fingerprintHint = view.findViewById(R.id.pin_check_fingerprint);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        setDialogTitle(builder, act.getString(R.string.security), act);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                act.finish();
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final CancellationSignal fingerprintSignal = new CancellationSignal();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                fingerprintSignal.cancel();
                if (pinDialog == dialog) {
                    pinDialog = null;
                    pinActivity = null;
                }
            }
        });

        final Runnable check = new Runnable() {
            @Override
            public void run() {
                if (editTextPin.getText().toString().equals(pin)) {
                    unlock(dialog);
                } else {
                    editTextPin.setText("");
                    editTextPin.setError(act.getString(R.string.util_wrong_pin));
                }
            }
        };
        editTextPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    check.run();
                    return true;
                }
                return false;
            }
        });

        pinDialog = dialog;
        pinActivity = act;
        dialog.show();
        // Set after show, so the button checks the PIN instead of closing the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check.run();
            }
        });

        if (PrefHelper.readPrefBool(act, "pref_fingerprint", false)
                && Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
            fingerprintHint.setVisibility(View.VISIBLE);
            FingerprintManagerCompat.from(act).authenticate(null, 0, fingerprintSignal,
                    new FingerprintManagerCompat.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                            unlock(dialog);
                        }
                    }, null);
        }
    }

    private void unlock(AlertDialog dialog) {
        loggedIn = true;
        setTimestampToNow();
        dialog.dismiss();
    }

    // ---- display ----

    /**
     * Converts density-independent units to pixels, for example 56 to 168 at density 3.
     */
    public static int computePixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isPortraitPhone(Context context) {
        return context.getResources().getString(R.string.deviceSize).equals("Phone")
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscapePhone(Context context) {
        return context.getResources().getString(R.string.deviceSize).equals("Phone")
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // ---- colors ----

    /**
     * Reads a color attribute of the context's theme. A color state list gives its default
     * color.
     */
    private static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    public static int getColorAccent(Context context) {
        return getThemeColor(context, R.attr.colorAccent);
    }

    public static int getColorPrimaryDark(Context context) {
        return getThemeColor(context, R.attr.colorPrimaryDark);
    }

    public static int getTextColorPrimary(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    public static int getColorIncome(Context context) {
        return COLOR_INCOME;
    }

    public static int getColorExpense(Context context) {
        return COLOR_EXPENSE;
    }

    /**
     * The app bar is white only on the white theme's own style; there its content gets the
     * primary text color, elsewhere white.
     */
    public static int getTextColorAppbar(Context context) {
        if (ThemeSetter.getTheme(context, false, false) == R.style.Theme_White) {
            return getTextColorPrimary(context);
        }
        return Color.WHITE;
    }

    /**
     * The same hue with its brightness lowered by a fifth.
     */
    public static int getDarkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Menus without the item are left as they are.
     */
    public static void colorMenuIcon(Menu menu, int itemId, Context context) {
        MenuItem item = menu.findItem(itemId);
        if (item != null && item.getIcon() != null) {
            Drawable drawable = DrawableCompat.wrap(item.getIcon());
            DrawableCompat.setTint(drawable, getTextColorAppbar(context));
            item.setIcon(drawable);
        }
    }

    /**
     * Accent background with white text and icon.
     */
    public static void colorButton(MaterialButton button, Context context) {
        button.setBackgroundTintList(ColorStateList.valueOf(getColorAccent(context)));
        button.setTextColor(Color.WHITE);
        button.setIconTint(ColorStateList.valueOf(Color.WHITE));
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // ---- numbers and dates ----

    /**
     * A new format on every call, in the currency stored under "currency", or the locale's
     * currency when none is stored.
     */
    public static NumberFormat getCurrencyFormat(Context context) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        String code = PrefHelper.readPref(context, "currency");
        if (code != null) {
            try {
                format.setCurrency(Currency.getInstance(code));
            } catch (IllegalArgumentException ex) {
            }
        }
        return format;
    }

    /**
     * Reads currency text first, then a plain number in the locale's format (the keypad's text).
     * Text that neither accepts, such as "" or "-", gives 0.
     */
    public static double getValueFromTextView(TextView textView, Context context) {
        String s = textView.getText().toString();
        try {
            return getCurrencyFormat(context).parse(s).doubleValue();
        } catch (ParseException e) {
            try {
                return NumberFormat.getInstance().parse(s).doubleValue();
            } catch (ParseException e2) {
                return 0;
            }
        }
    }

    public static double getValueFromEditText(EditText editText, Context context) {
        return getValueFromTextView(editText, context);
    }

    /**
     * The button text is read and written in the MEDIUM date format of the default locale, the
     * format the screens parse it back with. Text that does not parse starts at today.
     */
    public static void showDateDialog(final Button button, Context context) {
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        final Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(button.getText().toString()));
        } catch (ParseException ex) {
        }
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                button.setText(dateFormat.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    // ---- dialogs and messages ----

    public static void setDialogTitle(AlertDialog.Builder builder, String title, Context context) {
        builder.setTitle(title);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * May be called from any thread. Shows the localized message, else the message, else a
     * generic error text.
     */
    public static void showEx(final Context context, Exception e) {
        String text = e.getLocalizedMessage();
        if (text == null || text.length() == 0)
            text = e.getMessage();
        if (text == null || text.length() == 0)
            text = context.getString(R.string.unknown_error);

        final String message = text;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * May be called from any thread. The action is added only when actionText is not null.
     */
    public static void showSnack(final Activity act, final String text, final String actionText,
                                 final View.OnClickListener action) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(act.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
                if (actionText != null)
                    snackbar.setAction(actionText, action);
                snackbar.show();
            }
        });
    }

    // ---- ads ----

    /**
     * "npa" = "1" asks AdMob for non-personalized ads when consent allows only those.
     */
    private static AdRequest createAdRequest(Context context) {
        Bundle extras = new Bundle();
        if (new ConsentManager(context).getConsentState() == ConsentManager.ConsentState.SHOW_NON_PERSONALIZED_ADS) {
            extras.putString("npa", "1");
        } else {
            extras.putString("npa", "0");
        }
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * Loads an interstitial and shows it. afterAd runs when the shown ad is closed, fallback when
     * no ad could be loaded; exactly one of them runs.
     */
    public static void showAd(Activity act, final Runnable afterAd, final Runnable fallback) {
        final InterstitialAd ad = new InterstitialAd(act);
        ad.setAdUnitId(AD_UNIT_ID);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ad.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                fallback.run();
            }

            // AdMob calls this when the shown ad is closed.
            public void onAdClosed() {
                afterAd.run();
            }
        });
        ad.loadAd(createAdRequest(act));
    }

    /**
     * Starts loading the interstitial that showAdImmediately shows later.
     */
    public static void preLoadAd(Activity act) {
        preloadedAd = new InterstitialAd(act);
        preloadedAd.setAdUnitId(AD_UNIT_ID);
        preloadedAd.loadAd(createAdRequest(act));
    }

    /**
     * Shows the interstitial from preLoadAd if it has loaded by now.
     */
    public static void showAdImmediately() {
        if (preloadedAd != null && preloadedAd.isLoaded()) {
            preloadedAd.show();
        }
        preloadedAd = null;
    }

    // ---- main screen ----

    public static void makeFloatingActionMenuVisible(MainActivity main) {
        FloatingActionMenu menu = main.getFloatingActionMenu();
        if (menu != null && menu.getVisibility() != View.VISIBLE)
            menu.setVisibility(View.VISIBLE);
    }

    public static void makeFloatingActionMenuInvisible(MainActivity main) {
        FloatingActionMenu menu = main.getFloatingActionMenu();
        if (menu != null && menu.getVisibility() != View.INVISIBLE)
            menu.setVisibility(View.INVISIBLE);
    }

    /**
     * Scrolling down hides the floating action menu; scrolling up, or a scroll with no vertical
     * change, shows it.
     */
    public static void setUpHidingFloatingActionMenu(final MainActivity main, RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy > 0) {
                    makeFloatingActionMenuInvisible(main);
                } else {
                    makeFloatingActionMenuVisible(main);
                }
            }
        });
    }

    /**
     * A pull on the fragment's SwipeRefreshLayout, if it has one, reloads the main screen.
     */
    public static void setupSwipeRefresh(View rootView, final Activity act) {
        final SwipeRefreshLayout swipeRefresh = findSwipeRefreshLayout(rootView);
        if (swipeRefresh == null)
            return;
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
                ((MainActivity) act).refresh();
            }
        });
    }

    private static SwipeRefreshLayout findSwipeRefreshLayout(View view) {
        if (view instanceof SwipeRefreshLayout)
            return (SwipeRefreshLayout) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SwipeRefreshLayout result = findSwipeRefreshLayout(group.getChildAt(i));
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * The app bar is raised while the content is long enough to scroll under it, and flat
     * otherwise. It is computed after the pending layout, since the content just changed.
     */
    public static void handleElevation(final View scrollView, final Activity act) {
        if (!isLollipop())
            return;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                View appbar = act.findViewById(R.id.appbar);
                if (appbar == null)
                    return;
                boolean scrollable = scrollView.canScrollVertically(1) || scrollView.canScrollVertically(-1);
                appbar.setElevation(scrollable ? computePixel(act, 4) : 0);
            }
        });
    }

    /**
     * Opens the entry screen for a new entry, for the widgets' "new" button.
     */
    public static PendingIntent getEntryPendingIntent(Context context) {
        Intent intent = new Intent(context, EntryActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (isMarshmallow())
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    // ---- accounts ----

    /**
     * The names of the device's Google accounts, or an empty list without the accounts
     * permission.
     */
    public static ArrayList<String> getUsernames(Context context) {
        ArrayList<String> names = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            for (android.accounts.Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                names.add(account.name);
            }
        }
        return names;
    }

    // ---- files ----

    /**
     * The image file for an entry uuid (or "thumb_" + uuid) in the app's picture folder. The
     * folder is created, the file is not. Null when the folder cannot be created.
     */
    public static File createImgFile(String name) {
        File dir = new File(MainActivity.getLocalImagePath());
        dir.mkdirs();
        if (!dir.isDirectory())
            return null;
        return new File(dir, name + ".jpg");
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void copyFile(String srcPath, String dstPath) throws IOException {
        try (InputStream in = new FileInputStream(srcPath);
             OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * An absolute path is used as it is; a bare name is placed in the app's files folder.
     */
    private static File getBitmapFile(Context context, String nameOrPath) {
        File file = new File(nameOrPath);
        if (file.isAbsolute())
            return file;
        return new File(context.getFilesDir(), nameOrPath);
    }

    /**
     * Writes PNG for a ".png" name and JPEG otherwise.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String nameOrPath) throws IOException {
        File file = getBitmapFile(context, nameOrPath);
        Bitmap.CompressFormat format = nameOrPath.toLowerCase(Locale.ROOT).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    /**
     * Null when the file does not exist.
     */
    public static Bitmap loadBitmap(Context context, String name) {
        File file = getBitmapFile(context, name);
        if (!file.exists())
            return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}

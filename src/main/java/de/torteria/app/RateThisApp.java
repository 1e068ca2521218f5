package de.torteria.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Counts the starts of the main screen and, once enough starts are counted, asks a single time
 * for a rating in the store.
 */
public class RateThisApp {
    private static final String PREF_LAUNCH_COUNT = "rta_launch_count";
    private static final String PREF_ASKED = "rta_asked";
    /**
     * The dialog appears on this start at the earliest.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    public static void onStart(Context context) {
        int count = PrefHelper.readPrefInt(context, PREF_LAUNCH_COUNT, 0);
        PrefHelper.writePref(context, PREF_LAUNCH_COUNT, count + 1);
    }

    /**
     * Shows the dialog when enough starts are counted and it was never shown before. Whatever the
     * answer, it is not shown again.
     */
    public static void showRateDialogIfNeeded(final Context context) {
        if (PrefHelper.readPrefBool(context, PREF_ASKED, false)) {
            return;
        }
        if (PrefHelper.readPrefInt(context, PREF_LAUNCH_COUNT, 0) < LAUNCHES_UNTIL_PROMPT) {
            return;
        }
        PrefHelper.writePref(context, PREF_ASKED, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Util.setDialogTitle(builder, context.getString(R.string.rate_title), context);
        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store page of this app, as the in-house banner does for the ad-free one.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.rate_no_thanks, null);
        builder.show();
    }
}

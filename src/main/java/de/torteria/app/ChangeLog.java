package de.torteria.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The app's change log from res/raw/changelog. The version whose log was last confirmed is kept in
 * the preferences, so a new versionName counts as a first run until its log is confirmed with OK.
 */
public class ChangeLog {
    private static final String PREF_LAST_VERSION = "changelog_last_version";

    private final Context mContext;
    private final String mLastVersion;
    private String mThisVersion;

    public ChangeLog(Context context) {
        mContext = context;
        mLastVersion = PrefHelper.readPref(context, PREF_LAST_VERSION, "");
        try {
            mThisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mThisVersion = "";
        }
    }

    /**
     * True when this version runs for the first time, a fresh install included.
     */
    public boolean firstRun() {
        return !mLastVersion.equals(mThisVersion);
    }

    /**
     * The whole log. Its OK button stores this version, so firstRun is false from then on.
     */
    public AlertDialog getFullLogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        Util.setDialogTitle(builder, mContext.getString(R.string.changelog_title), mContext);
        builder.setMessage(readLog());
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefHelper.writePref(mContext, PREF_LAST_VERSION, mThisVersion);
            }
        });
        return builder.create();
    }

    private String readLog() {
        StringBuilder sb = new StringBuilder();
        InputStream is = mContext.getResources().openRawResource(R.raw.changelog);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString().trim();
    }
}

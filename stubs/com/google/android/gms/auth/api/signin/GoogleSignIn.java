// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn. Nothing reaches Google: the
// host answers the sign-in intent (see GoogleSignInClient), and the last account signed in is kept in this
// stand-in's own SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String PREFS = "google_sign_in_stand_in";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_PHOTO_URL = "photoUrl";

    // getSignedInAccountFromIntent has no context of its own; it keeps the account through the
    // application context of the last getClient call.
    private static Context sContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        sContext = context.getApplicationContext();
        return new GoogleSignInClient(sContext);
    }

    /** The last account signed in through getSignedInAccountFromIntent, or null after signOut. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString(KEY_EMAIL, null);
        if (email == null)
            return null;
        return new GoogleSignInAccount(email, prefs.getString(KEY_DISPLAY_NAME, null),
                prefs.getString(KEY_PHOTO_URL, null));
    }

    /**
     * The account in the result of the sign-in intent: mail in AccountManager.KEY_ACCOUNT_NAME,
     * GoogleSignInClient.EXTRA_DISPLAY_NAME and EXTRA_PHOTO_URL optional. Without a mail the task
     * fails with status 12501 (sign-in cancelled).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null)
            return new Task<GoogleSignInAccount>(null, new ApiException(12501));
        GoogleSignInAccount account = new GoogleSignInAccount(email,
                data.getStringExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME),
                data.getStringExtra(GoogleSignInClient.EXTRA_PHOTO_URL));
        if (sContext != null)
            sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_EMAIL, email)
                    .putString(KEY_DISPLAY_NAME, account.getDisplayName())
                    .putString(KEY_PHOTO_URL, data.getStringExtra(GoogleSignInClient.EXTRA_PHOTO_URL))
                    .apply();
        return new Task<GoogleSignInAccount>(account, null);
    }
}

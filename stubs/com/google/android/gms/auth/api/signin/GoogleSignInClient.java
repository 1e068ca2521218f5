// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient. The sign-in intent goes to
// the host (a run or a test), which answers with a data Intent carrying the account:
//   AccountManager.KEY_ACCOUNT_NAME ("authAccount") = the mail,
//   EXTRA_DISPLAY_NAME ("displayName") = "Given Family" (optional),
//   EXTRA_PHOTO_URL ("photoUrl") = the URL of the profile photo (optional).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_PHOTO_URL = "photoUrl";

    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Forgets the last account signed in. */
    public Task<Void> signOut() {
        mContext.getSharedPreferences(GoogleSignIn.PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        return new Task<Void>(null, null);
    }
}

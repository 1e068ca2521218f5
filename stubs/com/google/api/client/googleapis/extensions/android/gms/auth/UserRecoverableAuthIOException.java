// Stand-in for google-api-client-android's UserRecoverableAuthIOException: an auth failure the user can fix through
// the intent it carries. The stand-in credential never throws it.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent mIntent;

    public UserRecoverableAuthIOException(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}

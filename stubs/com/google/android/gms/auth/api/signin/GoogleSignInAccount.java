// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount: mail, name and photo URL
// of the account the host gave. The given name is the display name up to its first space, the family name the rest
// (null when there is none).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String mEmail;
    private final String mDisplayName;
    private final String mPhotoUrl;

    GoogleSignInAccount(String email, String displayName, String photoUrl) {
        mEmail = email;
        mDisplayName = displayName;
        mPhotoUrl = photoUrl;
    }

    public String getEmail() {
        return mEmail;
    }

    String getDisplayName() {
        return mDisplayName;
    }

    public String getGivenName() {
        if (mDisplayName == null)
            return null;
        int space = mDisplayName.indexOf(' ');
        return space < 0 ? mDisplayName : mDisplayName.substring(0, space);
    }

    public String getFamilyName() {
        if (mDisplayName == null)
            return null;
        int space = mDisplayName.indexOf(' ');
        return space < 0 ? null : mDisplayName.substring(space + 1);
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl == null ? null : Uri.parse(mPhotoUrl);
    }
}

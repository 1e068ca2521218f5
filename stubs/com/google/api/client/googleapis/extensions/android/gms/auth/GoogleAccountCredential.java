// Stand-in for google-api-client-android's GoogleAccountCredential. It fetches no token: it marks each request with
// the chosen account, as the header "Authorization: Bearer <account mail>", so that a Drive replacement on loopback
// knows who asks. Nothing reaches Google.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private String mAccountName;

    private GoogleAccountCredential() {
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        mAccountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return mAccountName;
    }

    /** The platform's picker for Google accounts. */
    public Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
                null, null, null, null);
    }

    @Override
    public void initialize(HttpRequest request) {
        request.getHeaders().setAuthorization("Bearer " + mAccountName);
    }
}

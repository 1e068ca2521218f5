// Stand-in for Play services' com.google.android.gms.common.api.Scope: an OAuth scope name.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }
}

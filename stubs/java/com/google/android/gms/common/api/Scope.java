// Stand-in for Play services' Scope (not served): an OAuth scope asked for at sign-in.
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * The URI is dropped, unlike Play services' Scope, which returns it from getScopeUri().
     */
    public Scope(String scopeUri) {
    }
}

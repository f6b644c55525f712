// Stand-in for Play services' Status (not served): the status code of a finished call
// (0 = SUCCESS, 12501 = SIGN_IN_CANCELLED).
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}

// Stand-in for Play services' ConnectionResult (not served): the type handed to
// GoogleApiClient.OnConnectionFailedListener. The stand-in client never fails a connection.
package com.google.android.gms.common;

public final class ConnectionResult {
    /**
     * No error code is kept, unlike Play services' ConnectionResult, which has getErrorCode().
     */
    private ConnectionResult() {
    }
}

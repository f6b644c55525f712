// Stand-in for the Facebook SDK's GraphRequest (not served): only the /me request. It answers, on
// the main looper, from the logged-in user: for the current access token, "id" is the token's user
// id and "name" (when asked in "fields", or with no "fields") the current Profile's name; for any
// other token the answer has no object and an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Sends nothing over the network, unlike the SDK, which calls the Graph API; the "fields"
     * parameter only decides whether "name" is added, and any other parameter is ignored.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = null;
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (accessToken != null && current != null && accessToken.getToken().equals(current.getToken())) {
                me = new JSONObject();
                Profile profile = Profile.getCurrentProfile();
                boolean askName = Arrays.asList(parameters.getString("fields", "id,name").split(",")).contains("name");
                try {
                    me.put("id", accessToken.getUserId());
                    if (askName && profile != null && profile.getId().equals(accessToken.getUserId())) {
                        me.put("name", profile.getName());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            callback.onCompleted(me, new GraphResponse(me, me == null ? "Invalid OAuth access token." : null));
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}

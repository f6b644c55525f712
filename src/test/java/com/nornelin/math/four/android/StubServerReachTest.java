/*
 * Checks the HTTP layer with no activity involved. A Volley queue over HurlStack sends
 * GzipStringRequests to the same hosts and paths the app uses, and StubServer answers them. The
 * @Config swaps in a plain Application, so the app's own Application class does not run its
 * start-up. One test signs in, posts a Point row with the returned token and reads the sections to
 * see that row counted. The other test checks the body a wrong password gets. Each test gets a
 * fresh queue and server, and both are stopped in @After.
 */
package com.nornelin.math.four.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.nornelin.math.four.android.custom.GzipStringRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** The app's Volley requests reach the stand-in API at the URLs the code writes, and get its answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StubServerReachTest {
    private RequestQueue queue;

    @Before public void start() throws Exception {
        StubServer.start();
        // This queue is separate from Globals.requestQueue, so nothing from the app's own queue
        // takes part.
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new HurlStack());
    }

    @After public void stop() {
        queue.stop();
        StubServer.stop();
    }

    /** Sends a GzipStringRequest as the app does and idles the main looper until it is answered. */
    private Object send(int method, String url, final Map<String, String> form) throws Exception {
        // A one-element array lets the listener lambdas store their result, since lambdas can only
        // capture effectively final locals. It ends up holding either the response String or the
        // VolleyError.
        final Object[] got = new Object[1];
        GzipStringRequest request = new GzipStringRequest(method, url, form, s -> got[0] = s, e -> got[0] = e) {
            // The override returns the given form as the request parameters, so a POST sends it as
            // the body. A GET passes null here.
            @Override protected Map<String, String> getParams() {
                return form;
            }
        };
        // Caching is off so that every call reaches the server instead of being served an earlier
        // response.
        request.setShouldCache(false);
        queue.add(request);
        // Volley delivers on the main looper, so without idling it got[0] would never be set.
        // After about 10 s the method gives up and returns null.
        for (int i = 0; i < 200 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return got[0];
    }

    private Object login(String password) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("UserName", "hocsinh");
        form.put("Password", password);
        // The Message of a successful answer is used as the token by the next test.
        return send(Request.Method.POST, "https://apis.learnapp.example/v1/account/login?appId=com.nornelin.math.four.android", form);
    }

    @Test public void sectionsCountTheLecturesTheSignedInUserScoredIn() throws Exception {
        // The cast to String throws ClassCastException if the login came back as an error.
        String token = new JSONObject((String) login("matkhau123")).getString("Message");
        // Posts a Point row for course 13 with key 1001 and value 4. The answer echoes Value,
        // which is checked next.
        Object point = send(Request.Method.POST, "https://api.mathcourse.example/v1/courses/usercourse?appId=YOUR_APP_ID"
                + "&type=Point&courseId=13&value=4&key=1001&token=" + token, Collections.<String, String>emptyMap());
        assertEquals(4, new JSONObject((String) point).getInt("Value"));

        // The type parameter is sent empty.
        JSONArray sections = new JSONArray((String) send(Request.Method.GET, "https://api.mathapp.example/v1/courses/sections"
                + "?appId=com.nornelin.math.four.android&type=&courseId=13&token=" + token, null));
        JSONObject first = sections.getJSONObject(0);
        assertEquals(101, first.getInt("Id"));
        // The first section has two lectures, and only one of them now has a score row, so
        // DoneCount is 1. The second section has no rows, so its DoneCount is 0.
        assertEquals(2, first.getInt("TotalCount"));
        assertEquals(1, first.getInt("DoneCount"));
        assertEquals(0, sections.getJSONObject(1).getInt("DoneCount"));
        // The third item of the first lecture stores its page description as a JSON string in
        // Content, and that string is parsed again to read Type.
        String pageMeta = first.getJSONArray("Lectures").getJSONObject(0).getJSONArray("Items").getJSONObject(2).getString("Content");
        assertEquals("Choices", new JSONObject(pageMeta).getString("Type"));
    }

    @Test public void aWrongPasswordAnswersThePlainErrorBodyTheAppReads() throws Exception {
        // A 400 answer reaches the error listener as a VolleyError, whose networkResponse keeps
        // the status code and the raw body bytes.
        VolleyError error = (VolleyError) login("sai");
        assertEquals(400, error.networkResponse.statusCode);
        JSONObject body = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
        assertEquals("InvalidLogin", body.getString("Error"));
        assertTrue(body.getString("Message").length() > 0);
    }
}

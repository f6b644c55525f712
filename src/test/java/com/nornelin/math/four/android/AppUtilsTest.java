/*
 * Robolectric tests of AppUtils helpers: building a query string, wrapping HTML while rewriting
 * image sources, and showing server errors. The wrapHtml tests depend on Globals.instance's files
 * dir and on Globals.baseUrl.
 */
package com.nornelin.math.four.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test public void appendQueryParamsEncodesValuesAndSkipsNulls() {
        Map<String, String> params = new LinkedHashMap<>();
        // "a b&c=d" must come out as "a+b%26c%3Dd": the space becomes +, and & and = are
        // percent-encoded. The null "type" value is dropped, and LinkedHashMap keeps the order the
        // expected string relies on.
        params.put("token", "a b&c=d");
        params.put("type", null);
        params.put("courseId", "13");
        assertEquals("https://api.mathapp.example/v1/courses/sections?token=a+b%26c%3Dd&courseId=13",
                AppUtils.appendQueryParams("https://api.mathapp.example/v1/courses/sections", params));
    }

    @Test public void wrapHtmlPointsImagesAtTheUnzippedCopyElseTheBaseUrl() throws Exception {
        File local = new File(Globals.instance.getFilesDir(), "unzipped/data/a.png");
        // Only a.png is created, so b.png has no local copy and falls back to baseUrl. mkdirs and
        // createNewFile must both return true, so a leftover file from an earlier run fails the
        // test.
        assertTrue(local.getParentFile().mkdirs() && local.createNewFile());
        String html = AppUtils.wrapHtml("<img src=\"/data/a.png\"><img src=\"/data/b.png\">", "m");
        assertTrue(html.contains("<img src=\"" + local.getPath() + "\">"));
        assertTrue(html.contains("<img src=\"" + Globals.baseUrl + "/data/b.png\">"));
        assertTrue(html.contains("user-scalable=no"));
    }

    @Test public void wrapHtmlKeepsOtherHostsAndPutsTheMediaHostsPathsOnTheBaseUrl() {
        String html = AppUtils.wrapHtml("<img src=\"https://media.example/data/c.png\"><img src=\"https://media.example/data/d.png\">"
                + "<img src=\"https://pics.example/e.png\"><a href=\"https://www.wiki.example/so\">so</a>", "m");
        // Only the media host's paths move onto baseUrl; images and links on other hosts are left
        // as they are. The html is passed as the message so a failure prints it.
        assertTrue(html, html.contains("<img src=\"" + Globals.baseUrl + "/data/c.png\"><img src=\"" + Globals.baseUrl + "/data/d.png\">"));
        assertTrue(html, html.contains("<img src=\"https://pics.example/e.png\"><a href=\"https://www.wiki.example/so\">"));
    }

    @Test public void aServerErrorIsShownInALongToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An error body carrying both Message and Error keys; the toast must show the Message
        // text.
        byte[] body = "{\"Message\":\"Sai mật khẩu\",\"Error\":\"InvalidPassword\"}".getBytes();
        AppUtils.showVolleyResponseError(new VolleyError(new NetworkResponse(400, body, null, false)), activity);
        Toast toast = ShadowToast.getLatestToast();
        // The text is read from the toast's custom view, so the layout must keep the
        // toast_mes_text id.
        assertEquals("Sai mật khẩu", ((TextView) toast.getView().findViewById(R.id.toast_mes_text)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    }
}

/*
 * Exercises the fill-in page without running its script. openFill checks the HTML given to the
 * WebView and the call made once the page finishes loading, and answer plays the page's side of
 * the exchange through the bridge object. The fragment and the page take turns: the page reports
 * whether every blank is filled, Next locks the page and later asks it to check, and the page
 * replies with its text and result.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.nornelin.math.four.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/**
 * Lecture 1002's first page: fill "[1000]" and "[400]" from a word bank (2 points). The check is
 * the page's script (assets/scripts/english.js); no JavaScript runs here, so the test answers the
 * fragment's calls through its JSInterface as the page does.
 */
public class FillQuestionFragmentTest extends Pages {
    private ShadowWebView webPage;
    private FillQuestionFragment.JsBridge js;

    private void openFill() throws Exception {
        open(1002, 0);
        WebView web = (WebView) view(R.id.fillDescription);
        webPage = shadowOf(web);
        // The object the fragment registered with the WebView under the name JSInterface; the test
        // calls it as the page's script would.
        js = (FillQuestionFragment.JsBridge) webPage.getJavascriptInterface("JSInterface");
        String html = webPage.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("android-data-fill=\"1000\"") && html.contains("android-data-fill=\"400\"")
                && html.contains("android-word") && html.contains("scripts/english.js"));
        // The fragment reacts to the page finishing by sending its first script call.
        webPage.getWebViewClient().onPageFinished(web, "file:///android_asset/");
        assertEquals("javascript:setExactlyAllowDeny(\"true,,\")", webPage.getLastLoadedUrl());
    }

    /** All blanks filled, Next: the page is locked, then asked to check its blanks; it answers. */
    private void answer(boolean right) throws Exception {
        js.isFilled(true);
        idle(100);
        view(R.id.fillNextBtn).performClick();
        assertEquals("javascript:disableAll()", webPage.getLastLoadedUrl());
        // checkFill is sent only after a delay, so the page is already locked when it is asked to
        // check.
        idle(800);
        assertEquals("javascript:checkFill()", webPage.getLastLoadedUrl());
        // Replies as the page would: first the filled text, then whether every blank was right.
        js.showText(right ? "1000, 400" : "1001, 400");
        js.getResult(right);
        idle(1000);
        result(R.id.fillNextBtn, right, right ? 2 : 0, 2);
    }

    @Test public void thePageFindingEveryBlankRightEarnsThePoints() throws Exception {
        openFill();
        answer(true);
        assertTrue(page() instanceof CrosswordQuestionFragment);
    }

    @Test public void aWrongBlankShowsTheNote() throws Exception {
        openFill();
        answer(false);
    }

    @Test public void nextFollowsWhetherThePageSaysEveryBlankIsFilled() throws Exception {
        openFill();
        assertFalse(view(R.id.fillNextBtn).isEnabled());
        js.isFilled(true);
        idle(100);
        assertTrue(view(R.id.fillNextBtn).isEnabled());
        js.isFilled(false);
        idle(100);
        assertFalse(view(R.id.fillNextBtn).isEnabled());
    }
}

/*
 * Opens AdsActivity as a guest, meaning an empty token message and a profile with an empty name on
 * course 13. After the main looper has run the pending ad-load result, the test checks that the
 * screen has closed itself because no ad was filled.
 */
package com.nornelin.math.four.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The native ad screen, for a guest (the records FirstActivity makes), when the ad load finds no fill. */
@RunWith(RobolectricTestRunner.class)
public class AdsActivityTest {
    @Test public void theScreenClosesWhenNoAdIsFilled() {
        Globals.profile = new SettingsInfo("", 13);
        Globals.token = new ResultInfo("");
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        // Idling runs the work posted to the main looper, which includes the ad-load outcome that
        // finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks the size AspectRatioSurfaceView gives itself for a video: in a 1080x1500 box, a 1920x1080
 * video scaled to width 1080 gets a height of 1080 × 1080 / 1920 = 607.5, kept as 607.
 */
package com.nornelin.math.four.android.custom;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioSurfaceViewTest {
    @Test public void aViewMadeInCodeFitsTheVideoToItsBox() {
        // An anonymous subclass built from code alone, with no layout attributes.
        AspectRatioSurfaceView view = new AspectRatioSurfaceView(RuntimeEnvironment.getApplication()) { };
        // Gives the view layout params for setVideoSize to write the fitted width and height into.
        view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        // Portrait screen: a 1920x1080 video in a 1080x1500 box fits to the width.
        view.setVideoSize(1080, 1500, 1920, 1080);
        assertEquals(1080, view.getLayoutParams().width);
        assertEquals(607, view.getLayoutParams().height);
    }
}

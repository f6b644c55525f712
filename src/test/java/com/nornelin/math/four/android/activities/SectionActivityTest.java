/*
 * Checks SectionActivity as reached from home through MainActivityTest's `guest`, `home`,
 * `openSection` and `cell` helpers, with StubServer running and VIP turned off. It covers a locked
 * VIP lecture sending an unpaid user to ShopActivity, a name ending in a colon giving an empty
 * title, and opening the first section, which downloads and unzips its media and records a
 * timestamp in the zip info file.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.MainActivityTest.*;
import static com.nornelin.math.four.android.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ContentInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SectionActivityTest {
    @Before public void start() throws Exception {
        StubServer.start();
        guest();
        // VIP is off, so VIP lectures are shown locked and lead to the shop.
        Globals.setEnabled(false);
    }

    @After public void stop() {
        StubServer.stop();
    }

    @Test public void aLockedVipLectureOpensTheShopForAnUnpaidUser() throws Exception {
        SectionActivity section = openSection(home(), 2);
        // Cell 0 of the third section's list is the VIP lecture checked below.
        View vip = cell(section, R.id.recycler_view, 0);
        assertEquals(0, section.findViewById(R.id.adView).getLayoutParams().height); // its banner was requested: no fill
        assertEquals(View.VISIBLE, vip.findViewById(R.id.section_lock_icon).getVisibility());
        // Besides the lock icon, a color filter on the image also marks the lecture as locked.
        assertNotNull(((ImageView) vip.findViewById(R.id.sectionImage)).getColorFilter());
        // Earlier starts are cleared, so the next started activity read below is the one from this
        // click.
        shadowOf(Globals.instance).clearNextStartedActivities();
        vip.findViewById(R.id.sectionImage).performClick();
        // The shop is started through the application context, so it is read from
        // `shadowOf(Globals.instance)`, not from the section's shadow.
        assertEquals(ShopActivity.class.getName(), shadowOf(Globals.instance).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void aSectionNameEndingWithAColonOpensWithAnEmptyTitle() {
        // The section is built straight from JSON with no lectures and passed as the "Section"
        // extra, so this test needs no server reply.
        ContentInfo bare = new Gson().fromJson("{\"Id\":104,\"Name\":\"Chương 4:\",\"Image\":\"\",\"CourseId\":13,\"Lectures\":[]}", ContentInfo.class);
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class,
                new Intent(Globals.instance, SectionActivity.class).putExtra("Section", bare)).setup().get();
        // The name "Chương 4:" has nothing after its colon, and the expected title is that empty
        // remainder.
        assertEquals("", section.getTitle().toString());
    }

    @Test public void theSectionsDownloadLeavesItsUnzippedMediaAndTheInfoDate() throws Exception {
        SectionActivity section = openSection(home(), 0);
        File media = new File(Globals.instance.getFilesDir(), "unzipped/data/13/audio/tone.wav");
        // Waits for both the unzipped audio file and the zip info entry with count 101, since the
        // media and the info file are written separately.
        waitUntil(() -> media.isFile() && file("math_four_zip_info13.json").contains("\"count\":101"));
        assertTrue(new File(Globals.instance.getFilesDir(), "unzipped/data/13/img/yellow.png").isFile());
        assertTrue(Globals.getZipInfos().get(0).getTimestamp() > 0);
        // The saved file must hold the same timestamp as the in-memory zip info, so memory and
        // file agree.
        assertTrue(file("math_four_zip_info13.json").contains("\"timestamp\":" + Globals.getZipInfos().get(0).getTimestamp()));
    }
}

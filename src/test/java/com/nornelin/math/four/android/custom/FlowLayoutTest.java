/*
 * Measures and lays out FlowLayout and FlowLayout2 with fixed-size children and checks the
 * resulting positions and sizes. The cases cover wrapping when a row runs out of width, centring
 * of rows in FlowLayout, padding, an unspecified width, gone children and the height of
 * mixed-height rows. Each FlowLayoutParams is built with two spacings; the traced numbers show the
 * first added beside a child and the second below its row. The add and measureAndLayout helpers
 * give each test children of a known wanted size and a full measure-then-layout pass.
 */
package com.nornelin.math.four.android.custom;

import static org.junit.Assert.*;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {
    @Test public void childrenWrapIntoCentredRows() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication(), null);
        for (int i = 0; i < 3; i++) {
            // Ignores the spec it is given and always reports 100 x 40, so the layout's measure
            // spec cannot change the child's size.
            View child = new View(layout.getContext()) {
                @Override protected void onMeasure(int w, int h) {
                    setMeasuredDimension(100, 40);
                }
            };
            layout.addView(child, new FlowLayout.FlowLayoutParams(10, 5));
        }
        layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 300, layout.getMeasuredHeight());
        // Two children fit in 300 px, the third wraps; each row is centred.
        assertEquals(90, layout.getMeasuredHeight());
        // The first row holds 100 + 10 + 100 = 210 px, leaving 90 px that split 45 on each side;
        // the second child then starts at 45 + 110 = 155.
        assertEquals(45, layout.getChildAt(0).getLeft());
        assertEquals(155, layout.getChildAt(1).getLeft());
        assertEquals(0, layout.getChildAt(1).getTop());
        // The second row begins below the first row's 40 px and 5 px spacing, and its lone child
        // is centred on its own: (300 - 100) / 2 = 100.
        assertEquals(45, layout.getChildAt(2).getTop());
        assertEquals(100, layout.getChildAt(2).getLeft());
    }

    /** Adds a child that wants w x h, as a wrap_content view does, with the given spacing. */
    private static View add(ViewGroup layout, int w, int h, ViewGroup.LayoutParams params) {
        // resolveSize gives the wanted size under UNSPECIFIED, the smaller of it and the limit
        // under AT_MOST, and the spec's own size under EXACTLY.
        View child = new View(layout.getContext()) {
            @Override protected void onMeasure(int ws, int hs) {
                setMeasuredDimension(resolveSize(w, ws), resolveSize(h, hs));
            }
        };
        layout.addView(child, params);
        return child;
    }

    private static void measureAndLayout(ViewGroup layout, int widthSpec, int heightSpec) {
        layout.measure(widthSpec, heightSpec);
        // Lays out at the measured size, so child positions follow exactly what measure decided.
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
    }

    @Test public void paddingIsCountedOnceAndKeptInTheSize() {
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication());
        flow.setPadding(10, 10, 10, 10);
        for (int i = 0; i < 3; i++) add(flow, 100, 40, new FlowLayout.FlowLayoutParams(0, 0));
        measureAndLayout(flow, MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Three 100 px children fill the 300 px inside the padding: one row.
        assertEquals(320, flow.getMeasuredWidth());
        // One 40 px row plus 10 px of padding above and below.
        assertEquals(60, flow.getMeasuredHeight());
        assertEquals(10, flow.getChildAt(2).getTop());
        // Left padding 10 plus two 100 px children with no spacing gives 210; the row fills the
        // whole inside, so centring adds nothing.
        assertEquals(210, flow.getChildAt(2).getLeft());

        FlowLayout2 flow2 = new FlowLayout2(RuntimeEnvironment.getApplication());
        flow2.setPadding(10, 10, 10, 10);
        add(flow2, 100, 40, new FlowLayout2.FlowLayoutParams(0, 0));
        add(flow2, 100, 40, new FlowLayout2.FlowLayoutParams(0, 0));
        // The third child is 5 px wider so the row totals 305 px and just passes the 300 px inside
        // the padding.
        add(flow2, 105, 40, new FlowLayout2.FlowLayoutParams(0, 0));
        measureAndLayout(flow2, MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 305 px pass the 300 px inside the padding: the third child wraps.
        assertEquals(320, flow2.getMeasuredWidth());
        // Two 40 px rows plus 20 px of padding gives 100.
        assertEquals(100, flow2.getMeasuredHeight());
        assertEquals(50, flow2.getChildAt(2).getTop());
        // The wrapped child starts at the left padding, and its row top is at 10 + 40 = 50.
        assertEquals(10, flow2.getChildAt(2).getLeft());
    }

    @Test public void anUnspecifiedWidthGivesOneRow() {
        ViewGroup[] layouts = {new FlowLayout(RuntimeEnvironment.getApplication()),
                new FlowLayout2(RuntimeEnvironment.getApplication())};
        for (ViewGroup layout : layouts) {
            for (int i = 0; i < 3; i++) {
                add(layout, 100, 40, layout instanceof FlowLayout
                        ? new FlowLayout.FlowLayoutParams(10, 5) : new FlowLayout2.FlowLayoutParams(10, 5));
            }
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measureAndLayout(layout, unspecified, unspecified);
            // Under UNSPECIFIED there is no row limit, and the width counts the 10 px spacing
            // after every child: 3 × 110 = 330; the height is one 40 px row plus 5 px.
            assertEquals(330, layout.getMeasuredWidth());
            assertEquals(45, layout.getMeasuredHeight());
            assertEquals(0, layout.getChildAt(2).getTop());
        }
    }

    @Test public void goneChildrenTakeNoRoomInTheirRow() {
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication());
        View[] children = new View[6];
        for (int i = 0; i < 6; i++) children[i] = add(flow, 100, 40, new FlowLayout.FlowLayoutParams(10, 5));
        int width = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The first pass lays out all six; the second, after two are hidden, shows that the
        // changed visibility is picked up on a new pass.
        measureAndLayout(flow, width, unspecified);
        children[1].setVisibility(View.GONE);
        children[4].setVisibility(View.GONE);
        measureAndLayout(flow, width, unspecified);
        // Rows 0, 2 and 3, 5, each centred in 300 px.
        assertEquals(45, children[0].getLeft());
        // Children 1 and 4 are gone, so 0 and 2 share the first row at 45 and 155 and 3 and 5 the
        // second, as if only four children existed.
        assertEquals(155, children[2].getLeft());
        assertEquals(45, children[3].getTop());
        assertEquals(45, children[3].getLeft());
        assertEquals(155, children[5].getLeft());
    }

    @Test public void flowLayout2RowsTakeTheirTallestChildAndChildrenKeepTheirHeight() {
        FlowLayout2 flow = new FlowLayout2(RuntimeEnvironment.getApplication());
        View tall = add(flow, 100, 80, new FlowLayout2.FlowLayoutParams(10, 5));
        View low = add(flow, 100, 40, new FlowLayout2.FlowLayoutParams(10, 5));
        View next = add(flow, 100, 40, new FlowLayout2.FlowLayoutParams(10, 5));
        measureAndLayout(flow, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        assertEquals(500, flow.getMeasuredHeight());
        assertEquals(80, tall.getMeasuredHeight());
        // The low child keeps its own 40 px and is not stretched to its row's 80 px.
        assertEquals(40, low.getMeasuredHeight());
        // The second row starts below the tall child, not below the last one of the first row.
        assertEquals(85, next.getTop());
    }
}

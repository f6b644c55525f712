package com.nornelin.math.four.android.custom;

import static org.junit.Assert.*;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {
    @Test public void childrenWrapIntoCentredRows() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication(), null);
        for (int i = 0; i < 3; i++) {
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
        assertEquals(45, layout.getChildAt(0).getLeft());
        assertEquals(155, layout.getChildAt(1).getLeft());
        assertEquals(0, layout.getChildAt(1).getTop());
        assertEquals(45, layout.getChildAt(2).getTop());
        assertEquals(100, layout.getChildAt(2).getLeft());
    }
}

package com.nornelin.math.four.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays children left to right and starts a new row when the next child would pass the width. Every
 * child must carry FlowLayoutParams.
 */
public class FlowLayout2 extends ViewGroup {

    public FlowLayout2(Context context) {
        super(context);
    }

    public FlowLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public static class FlowLayoutParams extends ViewGroup.LayoutParams {
        // Horizontal and vertical space between child views
        public final int horizontalSpacing;
        public final int verticalSpacing;


        public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(0, 0);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        public FlowLayoutParams(int horizontalSpacing, int verticalSpacing,
                                ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Params of any other type fail this check and are converted through generateLayoutParams,
        // with 1 px spacing.
        return layoutParams instanceof FlowLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(1,1);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new FlowLayoutParams(1, 1, layoutParams);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        int width = right-left-getPaddingRight();

        int x = getPaddingLeft();
        int y = getPaddingTop();

        int rowHeight = 0;

        for (int i=0; i<count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility()==GONE) continue;

            int childWidth = child.getMeasuredWidth();
            int measuredHeight = child.getMeasuredHeight();
            FlowLayoutParams lp =  (FlowLayoutParams) child.getLayoutParams();

            // The first child of a row is never wrapped, since rowHeight is still 0. With width
            // 300 and 120 px children spaced 1 px, x goes 0, 121, 242. The third child
            // (242+120=362) wraps.
            if (x + childWidth > width) {
                x = getPaddingLeft();
                // Each row advance uses the height of the tallest child in the row plus its
                // vertical spacing.
                y += rowHeight;
                rowHeight = 0;
            }

            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);

            child.layout(x,y,x+childWidth,y+measuredHeight);

            x += childWidth + lp.horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // No width limit (e.g. a horizontal scroller): the width of all children in one row.
            int rowWidth = getPaddingLeft() + getPaddingRight();
            for (int i=0; i<getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility()==GONE) continue;
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                rowWidth += child.getMeasuredWidth() + ((FlowLayoutParams) child.getLayoutParams()).horizontalSpacing;
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY);
        }
        // The width is now EXACTLY or AT_MOST.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // The sizes exclude padding; the final measured dimensions add it back.
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            final int count = getChildCount();

            int x = 0;
            int y = 0;
            // Under AT_MOST or EXACTLY children may take at most the padded-down height.
            int childHeightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                    : MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            int rowHeight = 0;

            for (int i=0; i<count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility()==GONE) continue;

                FlowLayoutParams lp =  (FlowLayoutParams) child.getLayoutParams();

                // Each child may take at most the full inner width, so a single child never
                // exceeds one row.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
                int childWidth = child.getMeasuredWidth();

                if (x + childWidth > width) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }

                x += childWidth + lp.horizontalSpacing;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
            }
            // For UNSPECIFIED the height is the content height. For AT_MOST it is the smaller of
            // content and limit. For EXACTLY it is the given size. Padding is added back.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                height = y + rowHeight;
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                if (y + rowHeight < height) height = y + rowHeight;
            }
            setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
        }
    }
}

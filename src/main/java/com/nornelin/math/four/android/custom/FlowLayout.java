/*
 * Places children left to right, wraps to a new row when the next child would pass the right
 * padding, and centers each row horizontally. onMeasure measures every child, counts rows and
 * stores in rowHeight the tallest child height plus its vertical spacing. onLayout, which the
 * framework calls after measuring, reads that field so that every row steps down by the same
 * height. Both passes cast to FlowLayoutParams, which checkLayoutParams enforces and the generate
 * methods supply with 1-pixel spacing.
 */
package com.nornelin.math.four.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


    /**
     * Gives the spacing added to the right of each child and, through rowHeight, below it. Width
     * and height are 0 when the params are built from spacing alone.
     */
    public static class FlowLayoutParams extends ViewGroup.LayoutParams {
		public final int horizontalSpacing;
		public final int verticalSpacing;

		/**
		 * @param horizontalSpacing Pixels between items, horizontally
		 * @param verticalSpacing Pixels between items, vertically
		 */
		public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(0, 0);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}

		public FlowLayoutParams(int horizontalSpacing, int verticalSpacing, ViewGroup.LayoutParams source) {
			super(source);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof FlowLayoutParams) {
			return true;
		}
		return false;
	}


	@Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(1, 1);
    }

    @Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		// Keeps the source's width and height but sets the spacing to 1 pixel each way.
		return new FlowLayoutParams(1, 1, p);
	}

	private int rowHeight;
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
		final int width = r - l - getPaddingRight();
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();
		int rowStart = 0;
		int lastHSpacing = 0;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final int childw = child.getMeasuredWidth();
				final int childh = child.getMeasuredHeight();

				final FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();
				// When this child would pass the right edge, the children from rowStart up to i
				// are laid out again, centered. Example: with left padding 10 and width 300, two
				// 100-pixel children with spacing 10 leave xpos at 230, so start = 10 + (300 - 230
				// + 10) / 2 = 50 and the row spans 50 to 260.
				if (xpos + childw > width) {
					// Adding lastHSpacing back cancels the spacing that xpos counted after the
					// row's last child.
					int start = getPaddingLeft() + (width - xpos + lastHSpacing)/2;
					for (int j = rowStart; j < i; j++) {
						View temp = getChildAt(j);
						if (temp.getVisibility() == GONE) continue;
						temp.layout(start, ypos, start + temp.getMeasuredWidth(), ypos + temp.getMeasuredHeight());
						FlowLayoutParams lp = (FlowLayoutParams) temp.getLayoutParams();
						start += temp.getMeasuredWidth() + lp.horizontalSpacing;
					}

					xpos = getPaddingLeft();
					ypos += rowHeight;
					rowStart = i;
				}
				// Each child is first placed left-aligned, and the centering pass moves it once
				// its row ends.
				child.layout(xpos, ypos, xpos+childw, ypos+childh);
				xpos += childw + flp.horizontalSpacing;
				lastHSpacing = flp.horizontalSpacing;
			}
		}

		// The final row goes through the same centering formula, using the xpos left after its
		// last child. With no children, rowStart equals count and nothing is placed.
		if (rowStart < count) {
			// Last row not centered...
			int start = getPaddingLeft() + (width - xpos + lastHSpacing)/2;
			for (int j = rowStart; j < count; j++) {
				View temp = getChildAt(j);
				if (temp.getVisibility() == GONE) continue;
				temp.layout(start, ypos, start + temp.getMeasuredWidth(), ypos + temp.getMeasuredHeight());
				FlowLayoutParams lp = (FlowLayoutParams) temp.getLayoutParams();
				start += temp.getMeasuredWidth() + lp.horizontalSpacing;
			}
		}
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // No width limit (e.g. a horizontal scroller): the width of all children in one row.
            int rowWidth = getPaddingLeft() + getPaddingRight();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    rowWidth += child.getMeasuredWidth() + ((FlowLayoutParams) child.getLayoutParams()).horizontalSpacing;
                }
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY);
        }
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int count = getChildCount();
        int xpos = 0;
        int ypos = 0;
		int childHeightMeasureSpec;
		// Children get the remaining height as an upper bound only under AT_MOST. Under EXACTLY
		// and UNSPECIFIED they measure unbounded.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
        int maxheight = 0;

        for(int i = 0; i < count; i++) {
        	View child = getChildAt(i);
        	if (child.getVisibility() != GONE) {
        		FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
        		child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
        		int childw = child.getMeasuredWidth();
            	// maxheight is never reset per row, so it ends as the tallest child plus spacing
            	// across all children. Each wrap advances ypos by the tallest height seen so far.
            	maxheight = Math.max(maxheight, child.getMeasuredHeight()+lp.verticalSpacing);

        		if (xpos + childw > width) {
        			xpos = 0;
        			ypos += maxheight;
        		}
        		xpos += childw + lp.horizontalSpacing;
        	}
        }
        rowHeight = maxheight;
        // Example with two rows and maxheight 50, where ypos is 50: UNSPECIFIED gives 100, AT_MOST
        // 300 shrinks to 100, AT_MOST 80 stays 80, and EXACTLY keeps the spec size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
        	height = ypos + maxheight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
        	if (ypos + maxheight < height) {
        		height = ypos+maxheight;
        	}
        }
		setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
	}


}

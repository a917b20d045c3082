/*
 * Draws the theme's list divider drawable after each visible child of a RecyclerView and reserves
 * matching space for it. The constructor reads the drawable from the context's theme and checks
 * the orientation. getItemOffsets adds the divider's intrinsic height below each item (vertical)
 * or its intrinsic width to the right (horizontal). onDraw paints the divider into that gap using
 * the same size, so both methods follow the one orientation field.
 */
package com.lorvetec.chirp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Holds a single attribute, so the drawable is read back at index 0.
	 */
	private static final int[] attrs = { android.R.attr.listDivider };

	private Drawable divider;
	private int orientation;

	public ListDividerDecoration(Context context, int orientation) {
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs);
		divider = styledAttributes.getDrawable(0);
		// The TypedArray is recycled once the drawable is read and must not be used after this.
		styledAttributes.recycle();
		setOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		// Any value other than the two LinearLayoutManager constants is rejected, so onDraw and
		// getItemOffsets only ever see one of those two.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}

	public void drawVertical(Canvas c, RecyclerView parent) {
		// The divider spans the parent's width inside its left and right padding.
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider starts just past the child's bottom margin: a child bottom of 200 with
			// margin 8 and a 2px divider gives bounds from 208 to 210.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	public void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// This mirrors drawVertical: a child right edge of 300 with margin 4 and a 2px divider
			// gives bounds from 304 to 306.
			final int left = child.getRight() + params.rightMargin;
			final int right = left + divider.getIntrinsicWidth();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
}

/*
 * Draws a horizontal divider drawable between RecyclerView rows. getItemOffsets reserves the
 * divider's intrinsic height above every item except adapter position 0. onDraw paints the
 * drawable across the padded width just below each laid-out child other than position 0.
 */
package com.quavinia.touchlock.lite.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
	private Drawable divider;
	public DividerDecoration(Drawable divider) {
		this.divider = divider;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		// Position 0 keeps the default zero offset, so the first item gets no extra space.
		if (parent.getChildAdapterPosition(view) == 0) {
			return;
		}
		outRect.top = divider.getIntrinsicHeight(); //for draw lines.
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);

			if (parent.getChildAdapterPosition(child) != 0) {
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
						.getLayoutParams();

				// The divider starts after the child's bottom margin: a child with bottom 200,
				// margin 8 and a 2 px divider gets bounds 208 to 210.
				final int top = child.getBottom() + params.bottomMargin;
				final int bottom = top + divider.getIntrinsicHeight();

				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}
}

package com.norlarix.myapps.droidwallet.Classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a ColorDrawable strip after each child of a linear RecyclerView and reserves room for it
 * in the item offsets.
 */
public class TransparentItemDivider extends RecyclerView.ItemDecoration {
    /**
     * {@link ColorDrawable} that will be used as the transparent_line for each item.
     */
    private ColorDrawable transparentLine;
    /**
     * Current orientation. Either {@link LinearLayoutManager#HORIZONTAL} or {@link LinearLayoutManager#VERTICAL}.
     */
    private int mOrientation;

    /*
        If RecyclerView has HORIZONTAL as layout manager, set HORIZONTAL for Orientation.
        If RecyclerView has VERTICAL as layout manager, set VERTICAL for Orientation.
     */

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a {@link RecyclerView}.
     *
     * @param context     Current context
     * @param orientation Divider orientation. Should be {@link LinearLayoutManager#HORIZONTAL} or {@link LinearLayoutManager#VERTICAL}.
     * @param color       Color of the divider
     */
    public TransparentItemDivider(@NonNull Context context, int orientation, int color) {
        transparentLine = new ColorDrawable(color);
        setOrientation(orientation);
    }

    /**
     * Sets the orientation for this divider. This should be called if
     * {@link RecyclerView.LayoutManager} changes orientation.
     *
     * @param orientation {@link LinearLayoutManager#HORIZONTAL} or {@link LinearLayoutManager#VERTICAL}
     */
    public void setOrientation(int orientation) {
        // Only the two LinearLayoutManager constants are accepted. Any other value throws, from
        // the constructor as well.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDrawOver(Canvas c, @NonNull RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // The strip spans the padded width and starts below each child's bottom margin. For
        // example, a child bottom of 200 with a margin of 8 puts the top at 208.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + transparentLine.getIntrinsicHeight();
            transparentLine.setBounds(left, top, right, bottom);
            transparentLine.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        // The strip spans the padded height and starts to the right of each child's right margin.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + transparentLine.getIntrinsicHeight();
            transparentLine.setBounds(left, top, right, bottom);
            transparentLine.draw(c);
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, final int itemPosition, @NonNull RecyclerView parent) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, transparentLine.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, transparentLine.getIntrinsicWidth(), 0);
        }
    }
}

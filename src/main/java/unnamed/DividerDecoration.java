/*
 * Reads the theme's listDivider drawable once, reserves its height below every row through
 * getItemOffsets, and paints it into that gap in onDraw; if the theme has no divider, nothing is
 * reserved or drawn.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between the rows of a vertical list.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    public final Drawable divider;

    public DividerDecoration(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        divider = attributes.getDrawable(0);
        attributes.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, dividerHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Stops before the last child on screen, so no line is painted under it, although
        // getItemOffsets still reserves the gap there.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + dividerHeight());
            divider.draw(canvas);
        }
    }

    private int dividerHeight() {
        // At least 1 pixel, so a drawable with no intrinsic height (-1) or a height of 0 still
        // shows a line.
        return divider == null ? 0 : Math.max(divider.getIntrinsicHeight(), 1);
    }
}

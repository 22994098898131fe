/*
 * Arranges items in a grid whose number of columns follows the view's measured width. Each
 * constructor reads the android:columnWidth attribute when XML attributes are present and installs
 * a one-span GridLayoutManager. Every measure pass divides the width by that column width and
 * applies the result as the span count, so rotation or resizing changes the column count. Built
 * from code, or without the attribute, the column width stays -1 and the grid keeps one column.
 */
package pk.norlavex.playit;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CustomRecyclerView extends RecyclerView {
    private GridLayoutManager layoutManager;

    private int columnWidth = -1;
    private int spanCount = 1;

    public CustomRecyclerView(Context context) {
        super(context);

        init(context, null);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }


    /**
     * The narrower return type gives callers the grid manager without a cast.
     */
    @Override
    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Example: a 720 px width with a 250 px column width gives 2 spans; any width below
            // 250 divides to 0 and is raised to 1.
            spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            layoutManager.setSpanCount(spanCount);
        }
    }
}

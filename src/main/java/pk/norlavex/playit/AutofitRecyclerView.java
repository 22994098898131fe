/*
 * Lays items out in a grid whose column count follows the view's width. A column width read from
 * the XML android:columnWidth attribute is divided into the measured width on each measure pass,
 * and the quotient becomes the GridLayoutManager span count. When built from code, or when the
 * attribute is absent, columnWidth stays -1 and the grid keeps its single column.
 */
package pk.norlavex.playit;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AutofitRecyclerView extends RecyclerView {
    private GridLayoutManager layoutManager;
    private int columnWidth = -1;
    private int spanCount = 1;

    public AutofitRecyclerView(Context context) {
        super(context);

        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = { android.R.attr.columnWidth };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }

    /**
     * Returning GridLayoutManager lets callers use grid and linear methods without casting.
     */
    @Override
    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
        // Example: 1080 px wide with a 300 px column width gives 3 spans; a width under 300 gives
        // 0, which is raised to 1.
        spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
        layoutManager.setSpanCount(spanCount);
        }
    }
}

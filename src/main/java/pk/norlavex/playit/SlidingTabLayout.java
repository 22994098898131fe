/*
 * Draws a horizontally scrollable strip of text tabs for a ViewPager and keeps it in step with the
 * pager both ways: clicking a tab sets the pager's page, and the pager's page changes call select.
 * select recolours the tab texts, records the position in TabStrip and scrolls to that tab;
 * TabStrip then paints the underline beneath that child in onDraw. setViewPager needs the pager to
 * have its adapter already, since it reads the page count and titles from it.
 */
package pk.norlavex.playit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled with the pager's page titles. Tapping a tab
 * shows its page, and the selected page's tab is underlined in the TabColorizer's colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        public int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs together are narrower than the view.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * When true, the tabs share the width equally; it must be set before setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        // TabStrip reads the colorizer in onDraw; without one, no underline is drawn.
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(final ViewPager viewPager) {
        // Clears the old tabs so that a second call rebuilds the row for the pager's current
        // pages.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 16 dp in pixels: at density 2.0 this is 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            if (distributeEvenly) {
                // Zero width with weight 1 splits the width equally: three tabs in a 1080 px strip
                // get 360 px each.
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            } else {
                tabStrip.addView(tab);
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Marks the pager's current page at once, since onPageSelected fires only on later
        // changes.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        tabStrip.selected = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            // 0xB3FFFFFF is white at alpha 0xB3 (179 of 255, about 70 %), so unselected titles
            // look dimmer.
            tab.setTextColor(i == position ? Color.WHITE : 0xB3FFFFFF);
        }
        tabStrip.invalidate();
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's left edge sits at the view's left edge, as far as the scroll
            // range allows.
            smoothScrollTo(tab.getLeft(), 0);
        }
    }

    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        TabColorizer colorizer;
        int selected;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw unless told otherwise, and the underline is drawn there.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(selected);
            if (tab != null && colorizer != null) {
                int thickness = (int) (3 * getResources().getDisplayMetrics().density);
                paint.setColor(colorizer.getIndicatorColor(selected));
                // Draws a 3 dp bar along the strip's bottom edge, spanning the selected tab. At
                // density 2.0 the bar is 6 px tall.
                canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
            }
        }
    }
}

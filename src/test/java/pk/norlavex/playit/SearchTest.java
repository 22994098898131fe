/*
 * Tests Search. A query typed into the action bar field and sent with the search key loads a first
 * page of 20 results. Scrolling to the end requests the next page with the token from the previous
 * answer, until all results are shown. A new query starts paging over. The request log is read
 * from the length recorded in start(), so each test sees only its own page requests. The grid
 * tests measure the list at set widths and check the span count and the row layout for each screen
 * width.
 */
package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final String PAGE2 = "b2Zmc2V0PTIw", PAGE3 = "b2Zmc2V0PTQw"; // offset=20, offset=40

    private Search search;
    private RecyclerView list;
    /**
     * Holds the log length when the activity started, so later reads skip everything before it.
     */
    private int logStart;

    private void start() throws Exception {
        search = Robolectric.buildActivity(Search.class).setup().get();
        list = (RecyclerView) search.findViewById(R.id.pick_item);
        logStart = Device.serverLog().length();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void send(String q) {
        EditText field = (EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.txt_search);
        field.setText(q);
        // Calling onEditorAction with the search action runs the field's listener, as the
        // keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void query(String q, String shown) throws Exception {
        send(q);
        // The header text changes only once the answer is shown, so it marks the search as done.
        Device.until(() -> text(search.getWindow().getDecorView(), R.id.featured_title).equals(shown));
    }

    /** The tokens of the page requests for q sent since start(), from the stand-in server's log. */
    private List<String> tokens(String q) throws Exception {
        String log = Device.serverLog().substring(logStart);
        String key = "ep=search-videos&q=" + q + "&token=";
        // Each log line with this query's key gives the text after the token parameter. Including
        // the query in the key keeps other queries' requests out.
        return log.lines().filter(l -> l.contains(key))
                .map(l -> l.substring(l.indexOf(key) + key.length())).collect(Collectors.toList());
    }

    /**
     * Drags the list to its end (onScrolled runs), then waits until it shows thenShown rows and the
     * page has finished (the rows come in on the background thread, the progress bar goes after).
     */
    private void scrollToEnd(int thenShown) throws Exception {
        // A scroll far past the content stops at the end, which triggers the next-page check in
        // onScrolled.
        list.scrollBy(0, 100000);
        Device.until(() -> list.getAdapter().getItemCount() == thenShown
                && search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void searchKeyShowsFirstPageAndTapOpensPlayer() throws Exception {
        start();
        // The first page holds 20 of the 49 results.
        query("episode", "49 result(s) found");
        assertEquals(20, list.getAdapter().getItemCount());
        // The list is at the top, so child 1 is adapter position 1.
        View row = list.getChildAt(1);
        assertEquals("Harbor Lights Episode 5", text(row, R.id.title));
        Device.tap(list, 1);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(Player.class.getName(), next.getComponent().getClassName());
        assertEquals("6205", next.getStringExtra("uid"));
    }

    @Test
    public void resultThatArrivesWhileTheListIsLaidOutIsShown() throws Exception {
        start();
        send("pilot");
        // The list is laid out again after the result has come in, before the main thread runs.
        Device.backgroundDone();
        Device.relayout(list);
        Device.until(() -> text(search.getWindow().getDecorView(), R.id.featured_title).equals("1 result(s) found"));
        Device.frames(search.getWindow().getDecorView(), 500);
        assertEquals("Ep 1: Pilot", text(list.getChildAt(0), R.id.title));
    }

    @Test
    public void scrollingPagesWithTokenAndStopsAtTotal() throws Exception {
        start();
        query("episode", "49 result(s) found");
        // Each page adds up to 20 rows: 20, then 40, then the last 9 for 49.
        scrollToEnd(40);
        scrollToEnd(49);
        // offset 60 >= 49 results and the last page came without a token: no further request
        scrollToEnd(49);
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
        // Exactly two paging requests were made, each with the token from the page before.
        assertEquals(List.of(PAGE2, PAGE3), tokens("episode"));
    }

    @Test
    public void newQueryResetsPagingAndNoMatchShowsNoResults() throws Exception {
        start();
        query("episode", "49 result(s) found");
        scrollToEnd(40);
        // The new query replaces the list with its own first 20 rows.
        query("staff", "45 result(s) found");
        assertEquals(20, list.getAdapter().getItemCount());
        scrollToEnd(40);
        // The staff query's paging used its own second-page token and did not carry on from the
        // previous query.
        assertEquals(List.of(PAGE2), tokens("staff"));
        query("zzz", "No results found");
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private View rowAndSpans(int[] widthsAndSpans) throws Exception {
        start();
        for (int i = 0; i < widthsAndSpans.length; i += 2) {
            // An exact width and a fixed height of 500 px make the grid recompute its spans from
            // the width.
            list.measure(View.MeasureSpec.makeMeasureSpec(widthsAndSpans[i], View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            // Spans are the width divided by the column width, at least 1. With a 300 px column,
            // 299 gives 1, 600 gives 2 and 959 gives 3.
            assertEquals(widthsAndSpans[i + 1], ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        }
        // A new row from the adapter shows which layout the screen width picked.
        return list.getAdapter().onCreateViewHolder(list, 0).itemView;
    }

    @Test
    @Config(qualifiers = "w401dp")
    public void wideScreenRowsAreListViewAndSpansFollowColumnWidth() throws Exception {
        // columnWidth is 300dp: 300 px at mdpi
        View row = rowAndSpans(new int[] {299, 1, 600, 2, 959, 3});
        // Above 400dp, rows use the vertical layout.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row).getOrientation());
    }

    @Test
    @Config(qualifiers = "w400dp")
    public void screensUpTo400dpUseHorizontalRows() throws Exception {
        // An empty array skips the span checks, so only the row layout is tested.
        View row = rowAndSpans(new int[0]);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row).getOrientation());
    }
}

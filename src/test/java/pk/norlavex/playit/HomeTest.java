package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsDrawerAndTabs() {
        Home home = Robolectric.setupActivity(Home.class);
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.RecyclerView);
        assertEquals(6, drawer.getAdapter().getItemCount());
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) home.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("HOME", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("FEATURED", ((TextView) strip.getChildAt(1)).getText().toString());
    }

    @Test
    public void homeTabFillsItsRowsFromTheLists() throws Exception {
        final Home home = Robolectric.setupActivity(Home.class);
        Await.until(() -> "Most Viewed".equals(text(home.getWindow().getDecorView(), R.id.popular_osts_title))
                && "Trending".equals(text(home.getWindow().getDecorView(), R.id.latest_uploads_title)));
        View root = home.getWindow().getDecorView();
        assertEquals("Bollywood", text(root, R.id.popular_shows_title));
        assertEquals("Trailers", text(root, R.id.latest_osts_title));
        RecyclerView trending = (RecyclerView) root.findViewById(R.id.latest_uploads);
        assertEquals(10, trending.getAdapter().getItemCount());
    }
}

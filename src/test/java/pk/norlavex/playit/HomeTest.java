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
    public void homeTabFillsEachRowFromItsList() throws Exception {
        Home home = Robolectric.setupActivity(Home.class);
        final View root = home.getWindow().getDecorView();
        Await.until(() -> !text(root, R.id.popular_osts_title).equals("Popular OSTs")
                && !text(root, R.id.latest_uploads_title).equals("Latest Episodes"));
        assertEquals("Trending", text(root, R.id.latest_uploads_title));
        assertEquals("Bollywood", text(root, R.id.popular_shows_title));
        assertEquals("Trailers", text(root, R.id.latest_osts_title));
        assertEquals("Most Viewed", text(root, R.id.popular_osts_title));
        assertEquals(10, ((RecyclerView) root.findViewById(R.id.latest_uploads)).getAdapter().getItemCount());
    }
}

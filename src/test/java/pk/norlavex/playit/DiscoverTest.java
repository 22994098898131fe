package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    private static String firstTitle(RecyclerView row) {
        View card = row.getChildAt(0);
        return card == null ? "" : ((TextView) card.findViewById(R.id.title)).getText().toString();
    }

    private static Intent tapFirst(Discover discover, RecyclerView row) {
        Device.tap(row, 0);
        return shadowOf(discover).getNextStartedActivity();
    }

    @Test
    public void fourRowsFromTheFeedsOpenChannelOrPlayer() throws Exception {
        final int before = Device.serverLog().length();
        // A slow network: the rows are laid out with their placeholders before the feeds come in.
        CountDownLatch network = Device.holdBackground();
        Discover discover = Robolectric.setupActivity(Discover.class);
        final RecyclerView[] rows = new RecyclerView[4];
        int[] ids = {R.id.latest_uploads, R.id.popular_shows, R.id.latest_osts, R.id.popular_osts};
        for (int i = 0; i < 4; i++) {
            rows[i] = (RecyclerView) discover.findViewById(ids[i]);
        }
        Device.frames(discover.getWindow().getDecorView(), 32);
        assertEquals("Loading..", firstTitle(rows[0]));
        assertNull(tapFirst(discover, rows[0]));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // so the row's next tap is no double tap
        network.countDown();
        // A swipe there and back over the three-entry latest OSTs row after its feed has come in,
        // before the main thread has run again (the feeds load one by one, popular OSTs after it).
        Device.waitFor(() -> Device.serverLog().substring(before).contains("ep=list-popular-osts"));
        rows[2].scrollBy(rows[2].getWidth(), 0);
        rows[2].scrollBy(-rows[2].getWidth(), 0);
        Device.until(() -> {
            for (RecyclerView row : rows) {
                if (firstTitle(row).equals("Loading..") || firstTitle(row).isEmpty()) return false;
            }
            return true;
        });
        String[] titles = {"Staff Picks Episode 44: Finale, Part 2", "Staff Picks", "Lullaby for the Town",
                "Sunset Lane - Title Song"};
        String[] uids = {"5044", "693", "6306", "6301"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], firstTitle(rows[i]));
            Intent opened = tapFirst(discover, rows[i]);
            assertEquals((i == 1 ? Channel.class : Player.class).getName(), opened.getComponent().getClassName());
            assertEquals(uids[i], opened.getStringExtra("uid"));
        }
    }
}

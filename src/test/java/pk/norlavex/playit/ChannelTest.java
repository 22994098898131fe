/*
 * Drives the Channel screen through Robolectric against the servers. The tests check that the
 * screen loads pages of videos as the list scrolls and opens Player for a tapped row, that it
 * finishes at once without a uid, and that the subscription star toggles, storing the channel in
 * FavoritesDatabase and posting to the server. Device runs the main looper until each expected
 * state appears and reads the servers' request log to check what was sent.
 */
package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    private static Channel open(String uid) {
        // setup creates, starts, resumes and shows the activity, with the uid passed as the intent
        // extra that Channel reads.
        return Robolectric.buildActivity(Channel.class, new Intent().putExtra("uid", uid)).setup().get();
    }

    private static MenuItem star(Channel channel) {
        return ((Toolbar) channel.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_favorite);
    }

    /** Taps the star; returns the notice's text. */
    private static String tapStar(Channel channel, int icon) {
        shadowOf(channel).clickMenuItem(R.id.action_favorite);
        // The star's icon must change to the expected drawable after each tap; the notice text is
        // then read from the android.R.id.message view.
        assertEquals(icon, shadowOf(star(channel).getIcon()).getCreatedFromResId());
        return ((TextView) channel.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsTheChannelPagesOnScrollAndOpensPlayer() throws Exception {
        Channel channel = open("693");
        final RecyclerView list = (RecyclerView) channel.findViewById(R.id.recyclerView);
        final ImageView header = (ImageView) channel.findViewById(R.id.header);
        final View progress = channel.findViewById(R.id.progressBar);
        // Waits for both the first rows and the header picture, since they load independently.
        Device.until(() -> list.getChildCount() > 0);
        Device.until(() -> Device.showsFetchedPicture(header));
        assertEquals("Staff Picks", ((Toolbar) channel.findViewById(R.id.app_bar)).getTitle());
        // The server log must show that the header picture was fetched for uid 693.
        assertTrue(Device.serverLog().contains("GET img.video-site.example /ch/693.jpg"));
        // The count grows by a page each time the last row is reached: 20, then 40, then 44. The
        // repeated 44 shows that scrolling to the end at 44 loads nothing more.
        for (int count : new int[]{20, 40, 44, 44}) {
            assertEquals(count, list.getAdapter().getItemCount());
            list.scrollToPosition(count - 1);
            Device.until(() -> progress.getVisibility() == View.GONE);
        }
        // Row 43 is the last of the 44, and its uid must be 5001.
        Device.tap(list, 43);
        Intent started = shadowOf(channel).getNextStartedActivity();
        assertEquals(Player.class.getName(), started.getComponent().getClassName());
        assertEquals("5001", started.getStringExtra("uid"));
    }

    @Test
    public void withoutAUidTheScreenFinishes() throws Exception {
        // A device neither starts nor resumes an activity that finished in onCreate.
        Channel channel = Robolectric.buildActivity(Channel.class, new Intent()).create().get();
        assertTrue(channel.isFinishing());
        // Runs the looper for 1.5 s so that anything onCreate posted before finishing also runs
        // within the test.
        final long end = System.currentTimeMillis() + 1500;
        Device.until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void starSubscribesAndUnsubscribes() throws Exception {
        // Only log text after this offset belongs to this test.
        final int before = Device.serverLog().length();
        final Channel first = open("693");
        Device.until(() -> star(first).isVisible());
        assertEquals("Added to Subscriptions", tapStar(first, R.drawable.ic_star_white_24dp));
        FavoritesDatabase database = new FavoritesDatabase(RuntimeEnvironment.getApplication());
        assertEquals("Staff Picks", database.getFavorites().get(0).getTitle());

        // A registration id unique to each run keeps log lines from earlier runs from matching.
        final String regId = "channel-test-" + System.nanoTime();
        RuntimeEnvironment.getApplication().getSharedPreferences("GCM", Context.MODE_PRIVATE)
                .edit().putString("registrationId", regId).commit();
        Channel again = open("693");
        assertTrue(star(again).isVisible());
        assertEquals(R.drawable.ic_star_white_24dp, shadowOf(star(again).getIcon()).getCreatedFromResId());
        assertEquals("Removed from Subscriptions", tapStar(again, R.drawable.ic_star_border_white_24dp));
        assertFalse(database.isFavorite("693"));
        assertEquals("Added to Subscriptions", tapStar(again, R.drawable.ic_star_white_24dp));
        assertTrue(database.isFavorite("693"));
        // The two posts run side by side, so the server may log them in either order.
        Device.until(() -> {
            String posted = Device.serverLog().substring(before);
            return Device.posted(posted, "gcm.php?unsubscribe=true", "regId=" + regId, "uid=693")
                    && Device.posted(posted, "gcm.php?subscribe=true", "regId=" + regId, "uid=693");
        });
        // posted needs the exact set of fields, so "regId=" matches only an empty id. The first
        // subscription, made before any id was stored, must not have posted one.
        assertFalse(Device.posted(Device.serverLog().substring(before), "gcm.php?subscribe=true", "regId=", "uid=693"));
    }
}

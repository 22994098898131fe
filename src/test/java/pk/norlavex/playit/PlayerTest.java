package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    static final String PILOT_SD = "https://media.video-site.example/videos/pYPbliY2WJ9_sd.mp4";
    static final String PILOT_HD = "https://media.video-site.example/videos/pYPbliY2WJ9_hd.mp4";

    static Intent play(String uid) {
        return new Intent(RuntimeEnvironment.getApplication(), Player.class).putExtra("uid", uid);
    }

    /** Starts Player and waits until its details and play links have arrived. */
    static Player open(Intent intent) throws Exception {
        final Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
        Await.until(() -> player.optionsMenu != null && player.optionsMenu.findItem(R.id.action_download).isVisible());
        return player;
    }

    static String text(Player player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static String videoUri(Player player) {
        return shadowOf((VideoView) player.findViewById(R.id.VideoView)).getVideoURIString();
    }

    @Test
    public void playsFromAUidWithDetailsRelatedVideosAndLinks() throws Exception {
        Player player = open(play("6101"));
        assertEquals("Ep 1: Pilot", text(player, R.id.episode_title));
        assertEquals("PUBLISHED: 2026-01-05   /   VIEWS: 45210", text(player, R.id.episode_info));
        assertEquals("CHANNEL: Sunset Lane", text(player, R.id.drama_name));
        assertEquals(PILOT_SD, videoUri(player));
        assertTrue(player.optionsMenu.findItem(R.id.action_hd).isVisible());

        HomeTest.tap((AutofitRecyclerView) player.findViewById(R.id.recyclerView), 0);
        Intent related = shadowOf(player).getNextStartedActivity();
        assertEquals(Player.class.getName(), related.getComponent().getClassName());
        assertEquals("6106", related.getStringExtra("uid"));

        TextView channel = (TextView) player.findViewById(R.id.drama_name);
        channel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent opened = shadowOf(player).getNextStartedActivity();
        assertEquals(Channel.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", opened.getStringExtra("uid"));
    }

    @Test
    public void playsFromAWatchLinkAndSwitchesQualityKeepingThePosition() throws Exception {
        Player player = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video-site.example/watch?v=6101")));
        assertEquals("Ep 1: Pilot", text(player, R.id.episode_title));
        VideoView video = (VideoView) player.findViewById(R.id.VideoView);
        video.seekTo(42000);
        shadowOf(player).clickMenuItem(R.id.action_hd);
        assertEquals(PILOT_HD, videoUri(player));
        assertEquals(42000, video.getCurrentPosition());
        shadowOf(player).clickMenuItem(R.id.action_hd);
        assertEquals(PILOT_SD, videoUri(player));
        assertEquals(42000, video.getCurrentPosition());
    }
}

/*
 * Checks that Notice shows one message at a time in the activity's content view. Showing a notice
 * hides the one on screen, and timed notices remove their own view when their delay runs out. The
 * activity's own notice stays until hide() is called. The main looper's shadow moves time forward,
 * so the delays run at once and the test does not wait.
 */
package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /**
     * Runs every main-looper task due within the span and moves the clock forward. Timed notices
     * go away only when their delayed removal runs here.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void oneAtATimeTimedOnesLeaveNegativeOnesStayUntilHidden() {
        Favorites favorites = Robolectric.setupActivity(Favorites.class);
        ViewGroup content = (ViewGroup) favorites.findViewById(android.R.id.content);
        Notice kept = favorites.notice;
        // A full hour passes and the activity's own notice is still showing, so it has no timed
        // removal.
        idleFor(3600000);
        assertTrue(kept.isShowing());

        Notice first = Notice.makeText(favorites, "first", Notice.INFO);
        first.show();
        assertFalse(kept.isShowing());
        // The content view holds the activity layout plus the one notice now showing, so the
        // hidden notice's view was taken out.
        assertEquals(2, content.getChildCount());
        idleFor(2000);
        Notice second = Notice.makeText(favorites, "second", Notice.CONFIRM);
        second.show();
        assertFalse(first.isShowing());
        // Timing starts at the second show(): 2999 ms is just short of its 3000 ms life, and the
        // next 1 ms reaches it.
        idleFor(2999);
        assertTrue(second.isShowing());
        idleFor(1);
        assertFalse(second.isShowing());
        // Once the timed notice has removed its view, only the activity layout is left.
        assertEquals(1, content.getChildCount());

        // A notice with no timer ends only through hide().
        kept.show();
        kept.hide();
        assertFalse(kept.isShowing());
    }
}

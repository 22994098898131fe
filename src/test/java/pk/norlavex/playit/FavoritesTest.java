/*
 * Tests the Favorites screen and FavoritesDatabase under Robolectric: the empty notice, reloading
 * on restart, opening a channel, and the database's add, replace and remove behaviour. The
 * lifecycle is driven through an ActivityController, so database changes made while the screen is
 * stopped must appear once it resumes.
 */
package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private final FavoritesDatabase database = new FavoritesDatabase(RuntimeEnvironment.getApplication());

    /**
     * Returns null when the message view is absent, so assertNull shows that the notice has been
     * removed.
     */
    private static String notice(Favorites favorites) {
        TextView message = (TextView) favorites.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void listsSubscriptionsOpensChannelAndFollowsTheDatabase() {
        ActivityController<Favorites> controller = Robolectric.buildActivity(Favorites.class).setup();
        Favorites favorites = controller.get();
        RecyclerView list = (RecyclerView) favorites.findViewById(R.id.pick_item);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("You have not added any subscriptions yet!", notice(favorites));

        controller.pause().stop();
        database.addFavorite(new VideoItem("693", "Staff Picks", "Hand-picked", "2150000", ""));
        // The favorite was added while the screen was stopped; restart and resume must reload the
        // list.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notice(favorites));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Staff Picks", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        Device.tap(list, 0);
        Intent started = shadowOf(favorites).getNextStartedActivity();
        assertEquals(Channel.class.getName(), started.getComponent().getClassName());
        assertEquals("693", started.getStringExtra("uid"));
        controller.pause().stop();
        Channel channel = Robolectric.buildActivity(Channel.class, started).setup().get();
        // Toggling the favorite in Channel removes the subscription, and Favorites must show the
        // empty notice again on resume.
        shadowOf(channel).clickMenuItem(R.id.action_favorite);
        controller.restart().resume();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("You have not added any subscriptions yet!", notice(favorites));
    }

    @Test
    public void databaseAddsListsAndRemovesChannels() {
        database.addFavorite(new VideoItem("693", "Staff Picks", "Hand-picked", "2150000", "a.jpg"));
        database.addFavorite(new VideoItem("101", "Sunset Lane", "Drama", "880000", "b.jpg"));
        // Adding an existing id replaces the stored entry, as the field-by-field check below
        // shows, instead of adding a second one.
        database.addFavorite(new VideoItem("101", "Sunset Lane", "A family drama", "880001", "c.jpg"));
        assertTrue(database.isFavorite("101"));
        assertFalse(database.isFavorite("102"));
        assertEquals(2, database.getFavorites().size());
        VideoItem replaced = database.getFavorites().get(1);
        assertEquals("101 Sunset Lane A family drama 880001 c.jpg", replaced.getId() + " " + replaced.getTitle() + " "
                + replaced.getDescription() + " " + replaced.getViews() + " " + replaced.getThumbnail());
        database.removeFavorite("693");
        assertFalse(database.isFavorite("693"));
        assertEquals("101", database.getFavorites().get(0).getId());
        assertEquals(1, database.getFavorites().size());
    }
}

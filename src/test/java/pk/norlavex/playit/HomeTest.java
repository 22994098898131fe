/*
 * Tests the Home screen under Robolectric: the navigation drawer, the tabs and pager, the home
 * rows filled from server lists, the featured channels, sync, drawer navigation, the action bar's
 * search and share, and the first-launch account sign-up and permission flow. Device helpers drive
 * the run: holdBackground returns a latch that holds background work until it is counted down,
 * frames and until advance the UI, and serverLog records the requests sent. Tests that check
 * requests note the log's length first, so only requests made afterwards are searched.
 */
package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The tab layout's first child is the strip holding one view per tab, so tab i is child i.
     */
    private static LinearLayout tabStrip(Home home) {
        return (LinearLayout) ((SlidingTabLayout) home.findViewById(R.id.tabs)).getChildAt(0);
    }

    private static SharedPreferences gcm() {
        // The preferences where the sign-up flow stores registrationId and emailId.
        return RuntimeEnvironment.getApplication().getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsDrawerAndTabs() {
        Home home = Robolectric.setupActivity(Home.class);
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.RecyclerView);
        // Six items: the header at position 0 and five rows.
        assertEquals(6, drawer.getAdapter().getItemCount());
        View header = drawer.getLayoutManager().findViewByPosition(0);
        assertEquals("VideoApp", text(header, R.id.name));
        assertEquals("Fill your video appetite", text(header, R.id.email));
        String[] rows = {"Downloads", "Subscriptions", "Staff Picks", "Updates", "Settings"};
        for (int i = 0; i < rows.length; i++) {
            // Row i sits at position i + 1, after the header.
            assertEquals(rows[i], text(drawer.getLayoutManager().findViewByPosition(i + 1), R.id.rowText));
        }
        assertEquals("HOME", ((TextView) tabStrip(home).getChildAt(0)).getText().toString());
        assertEquals("FEATURED", ((TextView) tabStrip(home).getChildAt(1)).getText().toString());
    }

    @Test
    public void tabsSelectPagesAndFollowThem() {
        Home home = Robolectric.setupActivity(Home.class);
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Clicking a tab moves the pager, and moving the pager back selects the matching tab, so
        // the two stay in step both ways.
        tabStrip(home).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabStrip(home).getChildAt(1).isSelected());
        pager.setCurrentItem(0);
        assertTrue(tabStrip(home).getChildAt(0).isSelected());
        assertTrue(!tabStrip(home).getChildAt(1).isSelected());
    }

    @Test
    public void homeTabFillsEachRowFromItsList() throws Exception {
        final int before = Device.serverLog().length();
        // A slow network: the rows are laid out with their placeholders before the lists come in.
        CountDownLatch setup = Device.holdBackground();
        Home home = Robolectric.setupActivity(Home.class);
        CountDownLatch network = Device.holdBackground();
        setup.countDown();
        final View root = home.getWindow().getDecorView();
        final RecyclerView trailers = (RecyclerView) root.findViewById(R.id.latest_osts);
        // Waits for the adapter to be attached, so the frames below lay out the placeholder rows.
        Device.until(() -> trailers.getAdapter() != null);
        Device.frames(root, 32);
        network.countDown();
        // A swipe over the two-entry trailers row after its list has come in, before the main
        // thread has run again (the lists load one by one, most-viewed after the trailers).
        Device.waitFor(() -> Device.serverLog().substring(before).contains("ep=list-most-viewed"));
        // The swipe comes once the trailers list has arrived but before the main thread has drawn
        // it.
        trailers.scrollBy(trailers.getWidth(), 0);
        // Waits until both placeholder titles have been replaced by the titles from the lists.
        Device.until(() -> !text(root, R.id.popular_osts_title).equals("Popular OSTs")
                && !text(root, R.id.latest_uploads_title).equals("Latest Episodes"));
        assertEquals("Trending", text(root, R.id.latest_uploads_title));
        assertEquals("Bollywood", text(root, R.id.popular_shows_title));
        assertEquals("Trailers", text(root, R.id.latest_osts_title));
        assertEquals("Most Viewed", text(root, R.id.popular_osts_title));
        assertEquals(10, ((RecyclerView) root.findViewById(R.id.latest_uploads)).getAdapter().getItemCount());
        // The trailers row holds two entries; the swipe over it must not break it.
        assertEquals(2, trailers.getAdapter().getItemCount());
    }

    @Test
    public void featuredTabListsChannelsAndOpensOne() throws Exception {
        Home home = Robolectric.setupActivity(Home.class);
        final RecyclerView channels = (RecyclerView) home.findViewById(R.id.channels);
        // Waits for all five channels and at least one laid-out child, since tapping needs a child
        // view.
        Device.until(() -> channels.getAdapter().getItemCount() == 5 && channels.getChildCount() > 0);
        Device.tap(channels, 1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Channel.class.getName(), started.getComponent().getClassName());
        assertEquals("101", started.getStringExtra("uid"));
    }

    @Test
    public void syncReloadsTheRowsAndTheChannels() throws Exception {
        final Home home = Robolectric.setupActivity(Home.class);
        Device.until(() -> ((RecyclerView) home.findViewById(R.id.channels)).getAdapter().getItemCount() == 5);
        final int before = Device.serverLog().length();
        shadowOf(home).clickMenuItem(R.id.action_sync);
        // Sync must request all four home lists and the channel list again.
        Device.until(() -> {
            String requests = Device.serverLog().substring(before);
            return requests.contains("ep=list-trending") && requests.contains("ep=list-bollywood")
                    && requests.contains("ep=list-trailers") && requests.contains("ep=list-most-viewed")
                    && requests.contains("ep=list-channels");
        });
    }

    @Test
    public void drawerRowsOpenTheirScreensOnceClosed() throws Exception {
        Home home = Robolectric.setupActivity(Home.class);
        View window = home.getWindow().getDecorView();
        DrawerLayout drawerLayout = (DrawerLayout) home.findViewById(R.id.DrawerLayout);
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.RecyclerView);
        // Drains the activities started at first launch, so the loop below sees only what its taps
        // start.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the first launch's accounts permission request
        }
        // Row 0 is the header and opens nothing; row 3 opens Channel with uid 693.
        Class<?>[] screens = {null, Downloads.class, Favorites.class, Channel.class, Discover.class, Settings.class};
        for (int row = 0; row < screens.length; row++) {
            drawerLayout.openDrawer(GravityCompat.START);
            // 600 frames let the drawer finish opening before the tap.
            Device.frames(window, 600);
            Device.tap(drawer, row);
            // A tap starts nothing while the drawer is open; the screen opens only after the
            // closing frames.
            assertNull(shadowOf(home).peekNextStartedActivity());
            Device.frames(window, 600);
            Intent started = shadowOf(home).getNextStartedActivity();
            if (screens[row] == null) {
                assertNull(started);
            } else {
                assertEquals(screens[row].getName(), started.getComponent().getClassName());
                assertEquals(row == 3 ? "693" : null, started.getStringExtra("uid"));
            }
        }
        // Opening the drawer drops the last tap, so closing it opens nothing again.
        drawerLayout.openDrawer(GravityCompat.START);
        Device.frames(window, 600);
        drawerLayout.closeDrawer(GravityCompat.START);
        Device.frames(window, 600);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void actionBarSearchesAndShares() throws Exception {
        Home home = Robolectric.setupActivity(Home.class);
        // Discards the start left over from the first launch, so the next start comes from the
        // search item.
        shadowOf(home).getNextStartedActivity();
        shadowOf(home).clickMenuItem(R.id.action_search);
        assertEquals(Search.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Object share = MenuItemCompat.getActionProvider(
                ((android.support.v7.widget.Toolbar) home.findViewById(R.id.app_bar)).getMenu().findItem(R.id.menu_item_share));
        // The share intent is read back through the support library's ActivityChooserModel, keyed
        // by the share provider's history file name.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, home),
                ClassParameter.from(String.class, ReflectionHelpers.getField(share, "mShareHistoryFileName")));
        Intent intent = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
    }

    @Test
    public void firstLaunchSignsUpWithThePickedAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        for (String name : new String[]{"first@mail.example", "second@mail.example", "viewer@mail.example"}) {
            // Three accounts of the same type; the dialog lists them in this order, so item 2 is
            // the third one.
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
        }
        Robolectric.setupActivity(Home.class);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The registration finishes in the background, so the test waits until registrationId is
        // stored.
        Device.until(() -> gcm().getString("registrationId", null) != null);
        assertEquals("viewer@mail.example", gcm().getString("emailId", null));
        // The id is URL-encoded to match the form body the post sends, just as "@" is sent as %40
        // in the email.
        final String regId = "regId=" + java.net.URLEncoder.encode(gcm().getString("registrationId", null), "UTF-8");
        Device.until(() -> Device.posted(Device.serverLog(), "gcm.php?shareRegId=true", regId, "email=viewer%40mail.example"));
    }

    @Test
    public void withoutAnEmailAccountAnEmptyRegistrationEndsThePrompt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("Phone owner", "com.example"));
        Robolectric.setupActivity(Home.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // An account of another type brings no dialog, and an empty registrationId is stored.
        assertEquals("", gcm().getString("registrationId", null));
        shadowOf(AccountManager.get(app)).addAccount(new Account("viewer@mail.example", "com.google"));
        Robolectric.setupActivity(Home.class);
        // The stored empty id ends the prompt, so a matching account added later does not bring it
        // back.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedAccountsPermissionShowsTheNotice() {
        Home home = Robolectric.setupActivity(Home.class);
        assertEquals(Manifest.permission.GET_ACCOUNTS,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with a denial must show the permission notice in the message view.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        TextView notice = (TextView) home.findViewById(android.R.id.message);
        assertEquals("Get Accounts Permission denied!", notice.getText().toString());
    }
}

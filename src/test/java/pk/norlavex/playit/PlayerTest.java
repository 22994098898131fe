/*
 * Drives Player under Robolectric. Each test starts the activity from a uid extra or a watch link
 * and waits until details and play links have loaded, then checks playback, quality switching,
 * downloads through the system download manager, deleting a downloaded video, fullscreen, the
 * autoplay countdown, sharing and the details parser. Helpers build launch intents, read views
 * through their shadows, and set up device state before the activity opens: the downloads provider
 * package, permissions, preferences and DownloadsDatabase rows. Player reads that state while it
 * sets up. The tests expect fixed answers for uids 6101 and 6102 and for their related videos.
 */
package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * These are the two play links the details for uid 6101 are expected to give. The quality
     * action switches between them.
     */
    static final String PILOT_SD = "https://media.video-site.example/videos/pYPbliY2WJ9_sd.mp4";
    static final String PILOT_HD = "https://media.video-site.example/videos/pYPbliY2WJ9_hd.mp4";

    /**
     * Player finds the video to load from the uid extra.
     */
    static Intent play(String uid) {
        return new Intent(RuntimeEnvironment.getApplication(), Player.class).putExtra("uid", uid);
    }

    /** Starts Player and waits until its details and play links have arrived. */
    static Player open(Intent intent) throws Exception {
        // setup() runs create, start and resume. Details arrive later, so the caller has to wait
        // for them.
        final Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
        // Polls until the options menu is built and its download item is visible. The tests take
        // that as the sign that loading has finished.
        Device.until(() -> player.optionsMenu != null && player.optionsMenu.findItem(R.id.action_download).isVisible());
        return player;
    }

    static String text(Player player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static String videoUri(Player player) {
        // Reads the URI last given to the VideoView, which is the source Player chose.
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

        // Tapping the first related row starts another Player for that video's uid, 6106.
        Device.tap((AutofitRecyclerView) player.findViewById(R.id.recyclerView), 0);
        Intent related = shadowOf(player).getNextStartedActivity();
        assertEquals(Player.class.getName(), related.getComponent().getClassName());
        assertEquals("6106", related.getStringExtra("uid"));

        TextView channel = (TextView) player.findViewById(R.id.drama_name);
        // A single ACTION_DOWN on the channel label opens Channel with the channel's uid.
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
        // The seek sets a position to check. After each quality switch the new source has to
        // resume at 42000 ms.
        video.seekTo(42000);
        shadowOf(player).clickMenuItem(R.id.action_hd);
        assertEquals(PILOT_HD, videoUri(player));
        assertEquals(42000, video.getCurrentPosition());
        // A second click on the same item switches back to the standard link.
        shadowOf(player).clickMenuItem(R.id.action_hd);
        assertEquals(PILOT_SD, videoUri(player));
        assertEquals(42000, video.getCurrentPosition());
    }

    static String shownNotice(Player player) {
        // Notices put their text in the view with the platform message id, so the latest notice is
        // read from there.
        return ((TextView) player.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks a quality in the download action's dialog, as the user does. */
    static void download(Player player, int quality) {
        shadowOf(player).clickMenuItem(R.id.action_download);
        // Index 0 picks the standard link and index 1 the HD link, as the download tests assert.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(quality);
    }

    static DownloadManager downloadManager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** A device with its download manager installed; its download ids start at 1. */
    static Application deviceWithDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo provider = new PackageInfo();
        // Installs the downloads provider package so its enabled state exists and can be disabled
        // later in a test.
        provider.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(provider);
        // This throwaway request is queued first, so the app's own requests get the ids the tests
        // read: 1 for the thumbnail and 2 for the video.
        downloadManager().enqueue(new DownloadManager.Request(Uri.parse("https://media.video-site.example/other")));
        return app;
    }

    @Test
    public void downloadQueuesThumbnailAndVideoAndARow() throws Exception {
        Application app = deviceWithDownloads();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Player player = open(play("6101"));
        // Quality 1 is HD. Player queues the thumbnail before the video, so they hold ids 1 and 2.
        download(player, 1);
        assertEquals("Download has been queued", shownNotice(player));
        ShadowDownloadManager.ShadowRequest thumb = shadowOf(shadowOf(downloadManager()).getRequest(1));
        ShadowDownloadManager.ShadowRequest video = shadowOf(shadowOf(downloadManager()).getRequest(2));
        assertEquals("https://img.video-site.example/vi/pYPbliY2WJ9/mqdefault.jpg", thumb.getUri().toString());
        assertEquals(PILOT_HD, video.getUri().toString());
        String name = video.getDestination().getLastPathSegment();
        // The file name is the title with its space and colon characters turned into underscores,
        // then an underscore and five lowercase letters or digits. For example, "Ep 1: Pilot"
        // becomes "Ep_1__Pilot_" followed by those five characters.
        assertTrue(name, name.matches("Ep_1__Pilot_[0-9a-z]{5}\\.mp4"));
        // The thumbnail keeps the video's base name with .jpg, so one row names both files.
        assertEquals(name.replace(".mp4", ".jpg"), thumb.getDestination().getLastPathSegment());
        DownloadsDatabase db = new DownloadsDatabase(app);
        assertTrue(db.hasUnfinishedDownload("6101"));
        // While the download is queued, the row's ready value is the video request's id, here 2.
        assertEquals("2", db.getReadyStatus("6101"));
        assertEquals(name, db.getDownloadById("6101").getVideoName());
    }

    @Test
    public void downloadFollowsTheWifiSettingAndReportsRefusals() throws Exception {
        Application app = deviceWithDownloads();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With downloadOverBoth off, both requests are limited to Wi-Fi.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("downloadOverBoth", false).commit();
        Player player = open(play("6101"));
        download(player, 0);
        assertEquals(PILOT_SD, shadowOf(shadowOf(downloadManager()).getRequest(2)).getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(shadowOf(downloadManager()).getRequest(1)).getAllowedNetworkTypes());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(shadowOf(downloadManager()).getRequest(2)).getAllowedNetworkTypes());

        // With the provider disabled, the next attempt is refused with a notice and queues
        // nothing.
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Each refusal case opens a new Player for uid 6102, and none of its attempts may queue a
        // request.
        player = open(play("6102"));
        download(player, 0);
        assertEquals("Download Manager is disabled. Please enable it to download.", shownNotice(player));

        // Without the storage permission, Player asks for it instead of queueing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player = open(play("6102"));
        download(player, 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        // The test answers the permission request itself, with request code 1 and a denial.
        player.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Download Permission denied! Download has failed.", shownNotice(player));
        // Three requests in all: the throwaway one plus the first case's thumbnail and video.
        // Neither refusal added any.
        assertEquals(3, shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void runningDownloadIsCancelledFromPlayer() throws Exception {
        Application app = deviceWithDownloads();
        // Follows Player's order, thumbnail first then video. The video's id is what the row
        // stores.
        downloadManager().enqueue(new DownloadManager.Request(Uri.parse(PILOT_SD.replace("_sd.mp4", ".jpg"))));
        long id = downloadManager().enqueue(new DownloadManager.Request(Uri.parse(PILOT_SD)));
        // A row whose ready value is a live download id marks the download as running, so the menu
        // action offers to cancel it.
        pilotRow(String.valueOf(id));
        Player player = open(play("6101"));
        shadowOf(player).clickMenuItem(R.id.action_download);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel Download?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper, and idling runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling removes the video request from the manager and starts DeleteIntentService for
        // the uid.
        assertNull(shadowOf(downloadManager()).getRequest(id));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DeleteIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals("6101", service.getStringExtra("uid"));
    }

    /** The pilot's row as Player stores it: ready is the download id while queued, "1" once downloaded. */
    static void pilotRow(String ready) {
        // Fixed file names let the local path be asserted exactly.
        new DownloadsDatabase(RuntimeEnvironment.getApplication()).insertDownload(new DownloadItem("6101", "Ep 1: Pilot",
                "Ep_1__Pilot_abcde.mp4", "Sunset Lane", "Ep_1__Pilot_abcde.jpg"), ready);
    }

    static Application downloaded(String location) {
        Application app = RuntimeEnvironment.getApplication();
        // Player builds local paths from download_location in the Downloads preferences. A ready
        // value of "1" marks the pilot as downloaded.
        app.getSharedPreferences("Downloads", Context.MODE_PRIVATE).edit().putString("download_location", location).commit();
        pilotRow("1");
        return app;
    }

    @Test
    public void downloadedVideoPlaysLocallyAndIsDeleted() throws Exception {
        Application app = downloaded("/storage/MediaCache/");
        Player online = open(play("6101"));
        // For a finished download, the action opens a new Player with local set to "true" instead
        // of downloading again.
        shadowOf(online).clickMenuItem(R.id.action_download);
        Intent local = shadowOf(online).getNextStartedActivity();
        assertEquals("true", local.getStringExtra("local"));

        Player player = open(local);
        // The location and "/videos/" are joined as they are. A location that already ends in "/"
        // therefore gives a double slash.
        assertEquals("/storage/MediaCache//videos/Ep_1__Pilot_abcde.mp4", videoUri(player));
        assertEquals("Ep 1: Pilot", text(player, R.id.episode_title));
        shadowOf(player).clickMenuItem(R.id.action_download);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Deletion?", shadowOf(confirm).getTitle().toString());
        // Confirming starts the delete service for the uid and finishes this player.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6101", shadowOf(app).getNextStartedService().getStringExtra("uid"));
        assertTrue(player.isFinishing());
        // A uid without a finished download, as from a notification of one deleted since.
        // A device neither starts nor resumes an activity that finished in onCreate.
        Intent gone = new Intent(play("6102")).putExtra("local", "true");
        assertTrue(Robolectric.buildActivity(Player.class, gone).create().get().isFinishing());
    }

    @Test
    public void fullscreenByActionOrRotationAndBackRestores() throws Exception {
        // The controller is kept so the test can deliver a configuration change.
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class, play("6101")).setup();
        final Player player = controller.get();
        // Only the menu is awaited here; the fullscreen action is checked without waiting for the
        // links.
        Device.until(() -> player.optionsMenu != null);
        shadowOf(player).clickMenuItem(R.id.action_fullscreen);
        // The action only requests landscape. Robolectric does not rotate by itself, so the test
        // sets the land qualifier and delivers the configuration change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(player.getResources().getConfiguration());
        // In landscape, the part around the video is gone, the action bar is hidden and the window
        // is fullscreen.
        assertEquals(View.GONE, player.findViewById(R.id.nonfullActivity).getVisibility());
        assertTrue(!player.getSupportActionBar().isShowing());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Back while in fullscreen returns to portrait and restores the views, and the activity
        // does not finish.
        player.onBackPressed();
        // Draws frames for 500 ms so that work posted for later frames has run before the checks.
        Device.frames(player.getWindow().getDecorView(), 500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(View.VISIBLE, player.findViewById(R.id.nonfullActivity).getVisibility());
        assertTrue(player.getSupportActionBar().isShowing());
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(!player.isFinishing());
    }

    /**
     * Calls the completion listener Player set on the VideoView, as the end of playback would, and
     * passes null for the media player.
     */
    static void complete(Player player) {
        shadowOf((VideoView) player.findViewById(R.id.VideoView)).getOnCompletionListener().onCompletion(null);
    }

    /**
     * Advances one second per pass so each countdown tick runs in its own looper run.
     */
    static void seconds(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void completionCountsDownFiveTicksThenPlaysTheFirstRelatedVideo() throws Exception {
        Player player = open(play("6101"));
        complete(player);
        ProgressBar countdown = (ProgressBar) player.findViewById(R.id.autoplay_progress);
        // Each tick adds 20. Completion shows 20, and four more seconds bring the bar to 100 with
        // nothing started yet.
        assertEquals(20, countdown.getProgress());
        seconds(4);
        assertEquals(100, countdown.getProgress());
        assertNull(shadowOf(player).getNextStartedActivity());
        seconds(1);
        // The fifth second starts the first related video, 6106, and finishes this player.
        assertEquals("6106", shadowOf(player).getNextStartedActivity().getStringExtra("uid"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void countdownStopsOnCancelWithAutoPlayOffAndForLocalFiles() throws Exception {
        Player player = open(play("6101"));
        complete(player);
        // Touching cancel stops the countdown and hides its bar. Six seconds is past when the
        // fifth tick would have fired.
        player.findViewById(R.id.cancel_autoplay).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        seconds(6);
        assertNull(shadowOf(player).getNextStartedActivity());
        assertEquals(View.GONE, player.findViewById(R.id.autoplay_progress).getVisibility());

        // Back during the countdown
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class, play("6101")).setup();
        final Player left = controller.get();
        Device.until(() -> left.optionsMenu != null && left.optionsMenu.findItem(R.id.action_download).isVisible());
        complete(left);
        // Leaving during the countdown and destroying the activity must drop its pending ticks.
        left.onBackPressed();
        controller.pause().stop().destroy();
        seconds(6);
        assertNull(shadowOf(left).getNextStartedActivity());

        Settings settings = Robolectric.setupActivity(Settings.class);
        // Settings shows autoPlay and downloadOverBoth on by default. Turning autoPlay off here
        // changes the setting the next Player reads.
        SwitchPreference autoPlay = (SwitchPreference) settings.findPreference("autoPlay");
        assertTrue(autoPlay.isChecked());
        assertTrue(((SwitchPreference) settings.findPreference("downloadOverBoth")).isChecked());
        autoPlay.setChecked(false);
        player = open(play("6101"));
        complete(player);
        seconds(6);
        assertNull(shadowOf(player).getNextStartedActivity());

        // For a downloaded video, completion leaves the cancel button hidden.
        downloaded("/storage/MediaCache/");
        Player local = open(new Intent(play("6101")).putExtra("local", "true"));
        complete(local);
        assertEquals(View.GONE, local.findViewById(R.id.cancel_autoplay).getVisibility());
    }

    @Test
    public void shareSendsTheWatchLink() throws Exception {
        Player player = open(play("6101"));
        // Share puts a plain-text intent carrying the uid's watch link inside a chooser.
        shadowOf(player).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("https://video-site.example/watch?v=6101", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void detailsParserKeepsWhatItReadBeforeABadEntry() throws Exception {
        // The second entry has only a uid, so parsing fails on it. By then the top-level fields
        // and the first entry have been read.
        final byte[] details = ("[{\"title\":\"T\",\"publish_time\":\"P\",\"views\":\"V\",\"drama_name\":\"D\","
                + "\"drama_uid\":\"9\",\"channel_name\":\"C\",\"video_uid\":\"X\",\"entry\":[{\"uid\":\"1\","
                + "\"name\":\"a\",\"channel\":\"c\",\"views\":\"1\",\"image\":\"i\"},{\"uid\":\"2\"}]}]").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, details.length);
            exchange.getResponseBody().write(details);
            exchange.close();
        });
        server.start();
        // An unknown uid: the player's own details request finds nothing and changes nothing.
        Player player = Robolectric.buildActivity(Player.class, play("0")).setup().get();
        // The inner task is built on this player and its fetch runs on the test thread, so its
        // fields can be read as soon as it returns.
        Player.RemoteDetailsTask task = player.new RemoteDetailsTask();
        task.fetchRemoteDetails("http://localhost:" + server.getAddress().getPort() + "/");
        server.stop(0);
        // Fields set before the bad entry keep their values, and related holds only the complete
        // entry.
        assertEquals("T", ReflectionHelpers.getField(player, "title"));
        assertEquals("X", ReflectionHelpers.getField(player, "videoUid"));
        List<VideoItem> related = ReflectionHelpers.getField(task, "related");
        assertEquals(1, related.size());
        assertEquals("1", related.get(0).getId());
    }
}

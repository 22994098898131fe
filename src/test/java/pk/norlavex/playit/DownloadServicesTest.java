/*
 * Tests the app's download pipeline under Robolectric: the completion broadcasts from the
 * DownloadManager, the two IntentServices that fetch and delete files, and the DownloadsDatabase
 * that records each download's state. The helpers enqueue a request on the shadow DownloadManager,
 * set the status it reports, and store a row keyed by the request id. They then send
 * ACTION_DOWNLOAD_COMPLETE and drain the main looper, so the app's receiver has run before
 * anything is asserted. Two shadows replace device behaviour: one reports success without a local
 * file, and one keeps every posted notification text in a static list. Outcomes are read back
 * through the database, the notification with id 1 and the files on disk.
 */
package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServicesTest {

    /**
     * The simulated application; the system services, preferences and folders used below all come
     * from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write rows through this instance and read back, through the same instance, what
     * the receiver and the services did.
     */
    private final DownloadsDatabase db = new DownloadsDatabase(app);
    /**
     * Its Robolectric shadow records each enqueued request and lets a test set the status that
     * later queries report.
     */
    private final DownloadManager dm = app.getSystemService(DownloadManager.class);

    /** A device whose DownloadManager reports a successful download without a local file. */
    @Implements(DownloadManager.class)
    public static class NoLocalUri extends ShadowDownloadManager {
        /**
         * Each query gets the same one-row cursor, whatever its filter: the status is successful
         * and the local URI is null, so the code under test finds no file for a download that
         * claims to have finished.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI});
            cursor.addRow(new Object[]{DownloadManager.STATUS_SUCCESSFUL, null});
            return cursor;
        }
    }

    /** The device's notification manager, keeping every text posted. */
    @Implements(NotificationManager.class)
    public static class Texts extends ShadowNotificationManager {
        /**
         * The list is static, so it outlives a single test; the test that reads it clears it
         * first.
         */
        static final List<String> posted = new ArrayList<>();

        @Implementation
        protected void notify(String tag, int id, Notification n) {
            // String.valueOf turns a missing EXTRA_TEXT into the four-letter string "null", so a
            // notification without text still adds an entry.
            posted.add(text(n, Notification.EXTRA_TEXT));
            // Calling super keeps the shadow's own record, so notification() can still find what
            // was posted.
            super.notify(tag, id, n);
        }
    }

    /** Enqueues a request to the given file, as Player does, and reports it finished with the status. */
    private long finish(String file, int status) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://media.video-site.example/videos/x_sd.mp4"));
        // Only the destination's file name changes between calls, so a thumbnail request (.jpg)
        // and a video request (.mp4) differ only by that name.
        request.setDestinationUri(Uri.fromFile(new File(app.getFilesDir(), "videos/" + file)));
        long id = dm.enqueue(request);
        // The status is set after enqueue, so the id the caller broadcasts reports this status
        // when the receiver queries it.
        shadowOf(request).setStatus(status);
        return id;
    }

    private long queue(String uid, String file, int status) {
        long id = finish(file, status);
        // The request id is stored as a string in the row, which is how the row is tied to its
        // DownloadManager request.
        db.insertDownload(new DownloadItem(uid, "Pilot", file, "Show", "Pilot_abcde.jpg"), String.valueOf(id));
        return id;
    }

    private void broadcast(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Broadcast receivers run on the main looper; without this idle, the assertions would run
        // before the receiver had handled the intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // Returns null when nothing has been posted under id 1, which the first test relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void completedVideoMarksRowDownloadedAndOpensDownloads() {
        long video = queue("6101", "Pilot_abcde.mp4", DownloadManager.STATUS_SUCCESSFUL);
        // The thumbnail's completion has no row of its own, so it must neither mark the video's
        // row ready nor post a notification.
        broadcast(finish("Pilot_abcde.jpg", DownloadManager.STATUS_SUCCESSFUL));
        assertFalse(db.hasReadyDownload("6101"));
        assertEquals(null, notification());

        // Only the video's completion flips the row to ready and posts the notification, whose tap
        // opens the Downloads screen.
        broadcast(video);
        assertTrue(db.hasReadyDownload("6101"));
        assertEquals("Download Complete", text(notification(), Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Downloads.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void secondCompletionOpensDownloadsWithItsOwnUid() {
        broadcast(queue("6101", "Pilot_abcde.mp4", DownloadManager.STATUS_SUCCESSFUL));
        broadcast(queue("6102", "Ep_2_aaaaa.mp4", DownloadManager.STATUS_SUCCESSFUL));
        // Both completions post under the same id 1, so the second replaces the first, and its tap
        // must carry the second uid, 6102.
        assertEquals("6102", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("uid"));
    }

    @Test
    public void failedDownloadRemovesItsRow() {
        long failed = queue("6102", "Ep_2_aaaaa.mp4", DownloadManager.STATUS_FAILED);
        // the next thumbnail, enqueued before its video as Player does (a queued id of 1 reads as downloaded)
        finish("Pilot_abcde.jpg", DownloadManager.STATUS_RUNNING);
        // This row stays running and is never broadcast, so it must survive the removal of the
        // failed row.
        queue("6101", "Pilot_abcde.mp4", DownloadManager.STATUS_RUNNING);
        broadcast(failed);
        // The receiver's failure notice is titled "Download Failed", without the exclamation mark
        // that the download service's own failure uses.
        assertEquals("Download Failed", text(notification(), Notification.EXTRA_TITLE));
        assertFalse(db.hasUnfinishedDownload("6102"));
        assertTrue(db.hasUnfinishedDownload("6101"));
    }

    @Test
    @Config(shadows = NoLocalUri.class)
    public void completedDownloadWithoutFileRemovesItsRow() {
        // Under NoLocalUri, a successful status without a file counts as a failure: a failure
        // notice is posted and the row is dropped.
        broadcast(queue("6101", "Pilot_abcde.mp4", DownloadManager.STATUS_SUCCESSFUL));
        assertEquals("Download Failed", text(notification(), Notification.EXTRA_TITLE));
        assertTrue(db.getQueuedDownloads().isEmpty());
    }

    @Test
    public void deleteRemovesFilesAndRowOfDownloadedAndQueued() throws Exception {
        File folder = app.getExternalFilesDir(null);
        // The delete service resolves its files under download_location, so the preference points
        // it at the test's own folder.
        app.getSharedPreferences("Downloads", 0).edit().putString("download_location", folder.getPath()).commit();
        new File(folder, "videos").mkdirs();
        new File(folder, "thumbnails").mkdirs();
        // A stored id of "1" makes 6101 read as downloaded (the next test relies on the same
        // thing), while "7" leaves 6102 queued, so both kinds of row are deleted.
        db.insertDownload(new DownloadItem("6101", "Pilot", "a.mp4", "Show", "a.jpg"), "1");
        db.insertDownload(new DownloadItem("6102", "Ep 2", "b.mp4", "Show", "b.jpg"), "7");
        for (String f : new String[]{"videos/a.mp4", "thumbnails/a.jpg", "videos/b.mp4", "thumbnails/b.jpg"}) {
            // createNewFile returns false if the file already exists, so this also checks that
            // each file starts out absent.
            assertTrue(new File(folder, f).createNewFile());
        }
        for (String uid : new String[]{"6101", "6102"}) {
            // handleIntent runs the handler synchronously on the test thread, so each delete has
            // finished before the next one starts.
            Robolectric.buildIntentService(DeleteIntentService.class, new Intent().putExtra("uid", uid)).create().handleIntent();
        }
        // Summing both listings shows that neither folder kept any file of either download.
        assertEquals(0, new File(folder, "videos").list().length + new File(folder, "thumbnails").list().length);
        assertTrue(db.getReadyDownloads().isEmpty() && db.getQueuedDownloads().isEmpty());
    }

    @Test
    public void deleteOfARemovedDownloadLeavesTheOthers() throws Exception {
        File folder = app.getExternalFilesDir(null);
        app.getSharedPreferences("Downloads", 0).edit().putString("download_location", folder.getPath()).commit();
        db.insertDownload(new DownloadItem("6102", "Ep 2", "b.mp4", "Show", "b.jpg"), "1");
        // Deleting a uid that has no row must leave the other row untouched and must not fail.
        Robolectric.buildIntentService(DeleteIntentService.class, new Intent().putExtra("uid", "6101")).create().handleIntent();
        assertTrue(db.hasReadyDownload("6102"));
    }

    @Test
    public void deleteServiceKeepsRunningForQueuedIntents() {
        db.insertDownload(new DownloadItem("6101", "Pilot", "a.mp4", "Show", "a.jpg"), "1");
        DeleteIntentService service = Robolectric.buildIntentService(DeleteIntentService.class, new Intent().putExtra("uid", "6101")).create().handleIntent().get();
        // IntentService stops itself once its queue is empty; a stopSelf inside the handler would
        // drop intents still waiting, so the service must not have stopped itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    private DownloadIntentService download(String videoId) {
        // Makes Environment report external storage as mounted while the service handles the
        // intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, DownloadIntentService.class).putExtra("uid", "6101")
                .putExtra("download_url", "https://media.video-site.example/videos/" + videoId + "_sd.mp4")
                .putExtra("title", "Pilot: Part 1").putExtra("description", "Show")
                .putExtra("thumbnail", "https://img.video-site.example/vi/" + videoId + "/mqdefault.jpg");
        // Runs the handler synchronously and returns the service, so a test can feed the same
        // instance another intent.
        return Robolectric.buildIntentService(DownloadIntentService.class, intent).create().handleIntent().get();
    }

    @Test
    @Config(shadows = Texts.class)
    public void downloadServiceStoresBothFilesAndOpensLocalPlayer() {
        Texts.posted.clear();
        download("pYPbliY2WJ9");
        // containsAll checks that both texts were posted, not the order they were posted in.
        assertTrue(Texts.posted.containsAll(Arrays.asList("Progress: 100%", "Download Complete")));
        File folder = new File(Environment.getExternalStorageDirectory(), "PakistaniDramas");
        // The stored location is the folder path with a trailing slash.
        assertEquals(folder.getPath() + "/", app.getSharedPreferences("Downloads", 0).getString("download_location", null));
        List<DownloadItem> ready = db.getReadyDownloads();
        assertEquals(1, ready.size());
        // The saved video must be exactly 30000 bytes, so a truncated or padded file fails the
        // check.
        assertEquals(30000, new File(folder, "videos/" + ready.get(0).getVideoName()).length());
        assertTrue(new File(folder, "thumbnails/" + ready.get(0).getThumbnailName()).length() > 0);
        assertEquals("Download Complete", text(notification(), Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Player.class.getName(), open.getComponent().getClassName());
        assertEquals("6101", open.getStringExtra("uid"));
        // The open intent marks local playback with the string "true", not a boolean extra.
        assertEquals("true", open.getStringExtra("local"));
    }

    @Test
    public void laterFailedRequestKeepsTheEarlierDownload() {
        // A second request with empty URLs, handled by the same service instance, must fail
        // without deleting the first download's files.
        download("pYPbliY2WJ9").onHandleIntent(new Intent().putExtra("uid", "6102").putExtra("title", "Ep 2")
                .putExtra("download_url", "").putExtra("thumbnail", ""));
        File folder = new File(Environment.getExternalStorageDirectory(), "PakistaniDramas");
        DownloadItem done = db.getReadyDownloads().get(0);
        assertTrue(new File(folder, "videos/" + done.getVideoName()).exists());
        assertTrue(new File(folder, "thumbnails/" + done.getThumbnailName()).exists());
    }

    @Test
    public void downloadServiceFailureDeletesFilesAndOfflineNotifies() {
        // This id is expected to fail, and the failure must leave no partial file in either
        // folder.
        download("unknownId00");
        File folder = new File(Environment.getExternalStorageDirectory(), "PakistaniDramas");
        assertEquals(0, new File(folder, "videos").list().length + new File(folder, "thumbnails").list().length);
        assertEquals("Download Failed!", text(notification(), Notification.EXTRA_TITLE));
        assertTrue(db.getReadyDownloads().isEmpty());

        // With no active network, the same request fails with the lost-connection text and stores
        // no ready row.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        download("pYPbliY2WJ9");
        assertEquals("You have lost internet connection", text(notification(), Notification.EXTRA_TEXT));
        assertTrue(db.getReadyDownloads().isEmpty());
    }

    @Test
    public void databaseKeepsQueuedAndDownloadedApart() {
        db.insertDownload(new DownloadItem("6101", "Pilot", "a.mp4", "Show", "a.jpg"), "7");
        db.insertDownload(new DownloadItem("6102", "Pilot Two", "b.mp4", "Show", "b.jpg"), "8");
        // getReadyStatus returns the id string stored with the row, here "7".
        assertEquals("7", db.getReadyStatus("6101"));
        // Search covers only downloaded rows, so it finds nothing while both rows are queued.
        assertTrue(db.searchDownloads("pilot").isEmpty());

        // Marks 6101 downloaded, found by its video file name; 6102 stays queued.
        db.updateDownload(db.getDownloadByFile("a.mp4"));
        assertEquals("Downloaded", db.getReadyDownload("6101").getStatus());
        assertEquals("Queued", db.getDownloadById("6102").getStatus());
        // The search ignores case, since "PIL" matches "Pilot"; "Two" matches nothing because 6102
        // is still queued.
        assertEquals(1, db.searchDownloads("PIL").size());
        assertTrue(db.searchDownloads("Two").isEmpty());

        // "8" removes the queued 6102, but "7" no longer removes 6101 once it has been marked
        // downloaded, leaving one ready row and no queued rows.
        db.deleteByReady("8");
        db.deleteByReady("7");
        assertEquals(1, db.getReadyDownloads().size());
        assertTrue(db.getQueuedDownloads().isEmpty());
    }
}

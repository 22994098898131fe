/*
 * Drives the Downloads screen under Robolectric against rows seeded into DownloadsDatabase. The
 * tests cover ordering, the title filter, refreshing while resumed, offline mode, row taps, the
 * progress and thumbnail views, and the auto-fitting grid. seed() stores two rows with the id "1",
 * which the screen shows as downloaded, and one tied to a real request in the shadow
 * DownloadManager, which it shows as queued. list() idles the main looper before returning the
 * RecyclerView, so pending adapter updates have already been applied. Assertions go through the
 * adapter's item count and the description text of the laid-out children.
 */
package pk.norlavex.playit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadsDatabase db = new DownloadsDatabase(app);

    /** A downloaded row and a queued one whose request the DownloadManager holds, as Player leaves them. */
    private void seed() {
        db.insertDownload(new DownloadItem("6101", "Pilot", "Pilot_abcde.mp4", "Show", "Pilot_abcde.jpg"), "1");
        db.insertDownload(new DownloadItem("6102", "Episode 2", "Episode_2_xyz12.mp4", "Show", "Episode_2_xyz12.jpg"), "1");
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // The id comes from a real enqueue, so cancelling this row has a request to remove.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("https://media.video-site.example/videos/x_sd.mp4")));
        db.insertDownload(new DownloadItem("5001", "Episode 3", "Episode_3_q1w2e.mp4", "Show", "Episode_3_q1w2e.jpg"), String.valueOf(id));
    }

    private static RecyclerView list(Downloads screen) {
        // Drains pending main-thread work so the adapter and its child views are up to date.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) screen.findViewById(R.id.pick_item);
    }

    /**
     * position indexes laid-out children, which matches adapter positions only while the list is
     * not scrolled.
     */
    private static String status(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void listsQueuedFirstFiltersByTitleAndRefreshesWhileShown() {
        seed();
        ActivityController<Downloads> controller = Robolectric.buildActivity(Downloads.class).setup();
        RecyclerView list = list(controller.get());
        // The one queued row sorts first, ahead of the two downloaded rows.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Queued", status(list, 0));
        assertEquals(View.GONE, controller.get().findViewById(R.id.offline_mode).getVisibility());

        EditText search = (EditText) controller.get().findViewById(R.id.txt_search);
        // The filter applies on each text change: "pil" keeps only Pilot, and clearing the field
        // restores all three rows.
        search.setText("pil");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("");
        assertEquals(3, list.getAdapter().getItemCount());

        db.insertDownload(new DownloadItem("6103", "Finale", "Finale_aaaaa.mp4", "Show", "Finale_aaaaa.jpg"), "1");
        // A row added behind the screen's back appears after seven seconds of idle time while the
        // screen is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(4, list.getAdapter().getItemCount());
        controller.pause();
        db.deleteDownload("6103");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14000));
        // After pause, fourteen more idle seconds leave the deleted row listed, showing that
        // refreshes stop while the screen is not resumed.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void offlineShowsBannerAndOnlyDownloadedRows() {
        seed();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Downloads screen = Robolectric.buildActivity(Downloads.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.offline_mode).getVisibility());
        // Offline, the queued row is hidden and only the two downloaded rows are listed.
        assertEquals(2, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void downloadedRowPlaysLocallyAndQueuedRowCancels() {
        seed();
        Downloads screen = Robolectric.buildActivity(Downloads.class).setup().get();
        RecyclerView list = list(screen);
        // Index 1 is the downloaded 6101, because the queued row takes index 0.
        Device.tap(list, 1);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        assertEquals("6101", play.getStringExtra("uid"));
        assertEquals("true", play.getStringExtra("local"));

        Device.tap(list, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel Download?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog removes the request from the DownloadManager and starts
        // DeleteIntentService.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        Intent delete = shadowOf(app).getNextStartedService();
        assertEquals(DeleteIntentService.class.getName(), delete.getComponent().getClassName());
        // Robolectric does not run started services, so the delete intent is handled by hand
        // before the next refresh.
        Robolectric.buildIntentService(DeleteIntentService.class, delete).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(2, list.getAdapter().getItemCount());
        // After the refresh only the two downloaded rows are left, so the first row now reads
        // Downloaded.
        assertEquals("Downloaded", status(list, 0));
    }

    @Test
    public void buttonOpensSearchAndBackCloses() {
        Downloads screen = Robolectric.buildActivity(Downloads.class).setup().get();
        screen.findViewById(R.id.fab).performClick();
        assertEquals(Search.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.backbutton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void queuedRowShowsProgressAndDownloadedRowItsThumbnail() throws Exception {
        File folder = new File(app.getExternalFilesDir(null), "dl");
        new File(folder, "thumbnails").mkdirs();
        app.getSharedPreferences("Downloads", 0).edit().putString("download_location", folder.getPath()).commit();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "thumbnails/Pilot_abcde.jpg"))) {
            // An 8×8 PNG is saved under a .jpg name; bitmap decoding goes by the content, not the
            // extension.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        seed();
        RecyclerView list = list(Robolectric.buildActivity(Downloads.class).setup().get());
        View queued = list.getChildAt(0), downloaded = list.getChildAt(1);
        assertEquals(View.VISIBLE, queued.findViewById(R.id.progress).getVisibility());
        // A queued row shows its progress bar and the in_progress placeholder instead of a
        // thumbnail.
        assertEquals(R.drawable.in_progress, shadowOf(((ImageView) queued.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, downloaded.findViewById(R.id.progress).getVisibility());
        // The downloaded row loads its thumbnail from download_location as a bitmap and shows the
        // offline marker.
        assertNotNull(((BitmapDrawable) ((ImageView) downloaded.findViewById(R.id.thumbnail)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, downloaded.findViewById(R.id.offline).getVisibility());
    }

    @Test
    public void gridFitsAsManyColumnsAsTheWidthHolds() {
        AutofitRecyclerView grid = (AutofitRecyclerView) Robolectric.buildActivity(Downloads.class).setup().get().findViewById(R.id.pick_item);
        // One column is 300 dp, converted to pixels with the display density.
        int column = (int) (300 * app.getResources().getDisplayMetrics().density);
        // Three columns plus 10 pixels fit three spans, with the 10 spare pixels unused.
        grid.measure(View.MeasureSpec.makeMeasureSpec(column * 3 + 10, View.MeasureSpec.EXACTLY), 0);
        assertEquals(3, grid.getLayoutManager().getSpanCount());
        // One pixel short of a single column still gives one span.
        grid.measure(View.MeasureSpec.makeMeasureSpec(column - 1, View.MeasureSpec.EXACTLY), 0);
        assertEquals(1, grid.getLayoutManager().getSpanCount());
    }
}

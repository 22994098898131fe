package pk.norlavex.playit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * What the device and the user do for the tests: the main looper run while background work and the
 * stand-in servers answer, taps on list rows, display frames, and the servers' request log.
 */
final class Device {

    /** Runs the main looper until the condition holds (15 s at most). */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the condition holds (15 s at most) while the main looper stands still. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Holds back the background tasks queued from now on until the latch counts down, as a slow network would. */
    static CountDownLatch holdBackground() {
        final CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    /** Waits, while the main looper stands still, until the background tasks queued so far have run. */
    static void backgroundDone() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
    }

    /** Lays the view out again in its place now, as a window resize would. */
    static void relayout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Taps the row at the adapter position, a finger down and up at its centre. */
    static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the window frame by frame for a while, as the display would, so animations run. */
    static void frames(View window, int millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /** The stand-in servers' request log, one line per request. */
    static String serverLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/run/server.log")), "UTF-8");
    }

    /** Whether a line of the log is a form post to the path and query with just these fields, in any order. */
    static boolean posted(String log, String pathAndQuery, String... fields) {
        for (String line : log.split("\n")) {
            String[] parts = line.split(" ");
            if (parts.length == 4 && parts[0].equals("POST") && parts[2].endsWith(pathAndQuery)
                    && new HashSet<>(Arrays.asList(parts[3].split("&"))).equals(new HashSet<>(Arrays.asList(fields)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the image view, as the display would (the image loader fetches a picture when its
     * drawable is drawn), and tells whether it shows a fetched picture over its placeholder.
     */
    static boolean showsFetchedPicture(ImageView view) {
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        if (!(view.getDrawable() instanceof LayerDrawable)) {
            return false;
        }
        LayerDrawable layers = (LayerDrawable) view.getDrawable();
        for (int i = 0; i < layers.getNumberOfLayers(); i++) {
            Drawable layer = layers.getDrawable(i);
            if (layer instanceof BitmapDrawable && ((BitmapDrawable) layer).getBitmap() != null
                    && shadowOf(layer).getCreatedFromResId() == -1) {
                return true;
            }
        }
        return false;
    }
}

/*
 * The single test method drives the whole run in order: it resolves the launcher activity class
 * from the package's launch intent, builds it and hands each wait to Device.until as a condition.
 * The decor view is the root for everything after that: print walks its tree depth first, and png
 * draws it into a new bitmap at its current size. The drawer pass reuses the same activity, so it
 * runs only after the home screen has been captured.
 */
package pk.norlavex.playit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the manifest's launcher activity in Robolectric, waits for its
 * lists, prints its visible text and writes target/home.png, then does the same with the drawer
 * open (target/home-drawer.png). Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, this intent is null and the next
        // statement fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view has a size for the bitmaps below.
        final android.app.Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
        final View root = activity.getWindow().getDecorView();
        // The comparison is exact, so any other title text, including an empty one, ends this
        // wait.
        Device.until(() -> !"Loading..".equals(((TextView) root.findViewById(R.id.title)).getText().toString()));
        // The image loader fetches the pictures that are drawn, so the screen is drawn while it settles.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // The deadline is two seconds from now.
        long settle = System.currentTimeMillis() + 2000;
        // Each check redraws the screen before it reads the clock, so drawing repeats until the
        // deadline has passed.
        Device.until(() -> {
            root.draw(canvas);
            return System.currentTimeMillis() > settle;
        });
        print(root);
        png(root, "target/home.png");

        ((DrawerLayout) root.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        Device.until(() -> true);
        System.out.println("---- drawer");
        // Only the drawer's list is printed, so the home screen's text is not repeated.
        print(root.findViewById(R.id.RecyclerView));
        png(root, "target/home-drawer.png");
    }

    /**
     * The bitmap takes the view's current width and height, and createBitmap throws if either of
     * them is zero.
     */
    private static void png(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileNotFoundException is thrown.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- written: " + file);
    }

    /**
     * A view that is not shown returns at once, so its whole subtree is skipped.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // TextViews with empty text print nothing, so no blank lines appear, and subclasses such
        // as buttons print their labels.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

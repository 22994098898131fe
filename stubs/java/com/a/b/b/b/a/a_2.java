// Stand-in for the image loading library's request builder: b(int) shows a placeholder at once,
// b(String) fetches the URL on a background thread, decodes it and shows it on the main thread,
// unless the view has been given another URL meanwhile. A failed fetch keeps the placeholder.
package com.a.b.b.b.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class a_2 {
    private final ImageView imageView;

    public a_2(ImageView imageView) {
        this.imageView = imageView;
    }

    public a_2 b(int placeholderResId) {
        imageView.setImageResource(placeholderResId);
        return this;
    }

    public void b(final String url) {
        imageView.setTag(url);
        if (url == null || url.isEmpty()) {
            return;
        }
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null && url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("ImageLoader", "cannot load " + url + ": " + e);
                }
            }
        }).start();
    }
}

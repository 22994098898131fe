// Stand-in for the image loading library's entry point: a(ImageView) starts a request that shows
// a placeholder and then the picture fetched from a URL.
package com.a.b;

import android.widget.ImageView;

public class j {
    public static com.a.b.b.b.a.a_2 a(ImageView imageView) {
        return new com.a.b.b.b.a.a_2(imageView);
    }
}

// Stand-in for the asynchronous HTTP library's client: a(url, params, handler) posts the
// parameters as a form on a background thread and hands the answer to the handler on the main
// thread.
package com.b.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a {
    public void a(final String url, final f params, final c handler) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                String body = null;
                Throwable error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(params.encode().getBytes("UTF-8"));
                    }
                    status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, n);
                        }
                        in.close();
                    }
                    body = bytes.toString("UTF-8");
                } catch (Exception e) {
                    error = e;
                }
                final int statusCode = status;
                final String response = body;
                final Throwable failure = error;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null && statusCode < 300) {
                            handler.a(response);
                        } else {
                            handler.a(statusCode, failure, response);
                        }
                    }
                });
            }
        }).start();
    }
}

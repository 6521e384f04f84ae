// Stand-in for xUtils 2's BitmapUtils: display() downloads the picture off the main thread and sets
// it on the ImageView on the main thread; on any failure the view is left as it is.
package com.lidroid.xutils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

public class BitmapUtils {

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BitmapUtils");
            t.setDaemon(true);
            return t;
        }
    });

    // The last URL asked for each view, so a recycled list row shows its own picture.
    private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();

    /**
     * The context is ignored and every display() downloads the picture again, because this stub
     * keeps no memory or disk cache, unlike xUtils' BitmapUtils, which caches loaded bitmaps.
     */
    public BitmapUtils(Context context) {
    }

    public void display(final ImageView view, final String url) {
        if (view == null || url == null || url.length() == 0) {
            return;
        }
        synchronized (WANTED) {
            WANTED.put(view, url);
        }
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (WANTED) {
                            if (!url.equals(WANTED.get(view))) {
                                return;
                            }
                        }
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap load(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w("BitmapUtils", "cannot load " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

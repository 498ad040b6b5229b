package com.zenmerel.gthx.network;

// One RequestQueue (no disk cache; images are kept in a small memory cache) and one ImageLoader for the process.
// It honours the one setting, the system property gthx.server.

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

import java.util.Arrays;
import java.util.List;

public class VolleySingleton {

    /** The one setting, e.g. "http://127.0.0.1:8080": where API, Google Places and media requests go instead. */
    public static final String SERVER_PROPERTY = "gthx.server";

    // The hosts API_HOST takes (SharedPreferencesManager.setApiHost), the Google Places host and the media hosts that
    // pictures are loaded from (through the ImageLoader, and through Glide, which GThxApplication points at this queue).
    private static final List<String> REDIRECTED_HOSTS = Arrays.asList(
            "api.app.example", "api-dev.app.example", "api-staging.app.example", "maps.googleapis.com",
            "s3.amazonaws.com", "assets.example", "media.example", "cdn.example");

    private static VolleySingleton instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleySingleton() {
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                return redirect(url);
            }
        });
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
        requestQueue.start();

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * With gthx.server set, a URL on one of the redirected hosts gets that server's scheme, host and
     * port, its path and query kept. Otherwise (or for other hosts) the URL is returned unchanged.
     */
    static String redirect(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        int hostStart = url.indexOf("://");
        if (server == null || server.isEmpty() || hostStart < 0) {
            return url;
        }
        hostStart += 3;
        int hostEnd = hostStart;
        while (hostEnd < url.length() && "/?#".indexOf(url.charAt(hostEnd)) < 0) {
            hostEnd++;
        }
        String host = url.substring(hostStart, hostEnd);
        int port = host.indexOf(':');
        if (!REDIRECTED_HOSTS.contains((port < 0 ? host : host.substring(0, port)).toLowerCase())) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // The callers append search text unencoded; a JVM would send a space as is and break the request line.
        return server + url.substring(hostEnd).replace(" ", "%20");
    }
}

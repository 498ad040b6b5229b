package com.zenmerel.gthx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.network.VolleySingleton;
import com.zenmerel.gthx.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests and the launcher share: the stand-in server with the one setting, waiting, signing up, launching. */
public final class TestApp {

    private TestApp() { }

    /** Starts the stand-in server on a free loopback port and points the app at it (the one setting). */
    public static StubServer startServer() {
        // Requests and tokens that an earlier test in this JVM left must not reach this server.
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        ProfileManager.INSTANCE.logout();
        StubServer server = StubServer.start(0);
        System.setProperty("gthx.server", server.url());
        startProviders();
        return server;
    }

    /** Creates the manifest's content providers (e.g. FirebaseInitProvider), as Android does at process start. */
    public static void startProviders() {
        try {
            PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper (Volley answers arrive there) until the condition holds, for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Signs a new, verified user up through ProfileManager, as the sign-up screen does; the app then holds the tokens. */
    public static void signUp(StubServer server, String username, String password) {
        String email = username + "@example.com";
        boolean[] done = new boolean[2];
        ApiManager.ApiListener registered = new ApiManager.ApiListener() {
            @Override public void success(JSONObject response, JSONArray responseArray) { done[0] = true; }
            @Override public void failed(ApiError error, VolleyError volleyError) { throw new AssertionError(error.error); }
        };
        ProfileManager.INSTANCE.register(username, "Tester", username, email, password, registered);
        waitFor(() -> done[0]);
        String code;
        synchronized (server) {
            code = server.users.values().stream().filter(u -> u.username.equals(username)).findFirst().get().verifyCode;
        }
        ProfileManager.INSTANCE.verifyEmail(email, code, new ApiManager.ApiListener() {
            @Override public void success(JSONObject response, JSONArray responseArray) { done[1] = true; }
            @Override public void failed(ApiError error, VolleyError volleyError) { throw new AssertionError(error.error); }
        });
        waitFor(() -> done[1]);
    }

    /**
     * Launches the manifest's launcher activity with the launcher intent, as the home screen does, and follows the
     * activities it starts until one stays; returns that one.
     */
    public static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(intent);
        for (int i = 0; i < 5; i++) {
            Intent next = waitForNextStarted(2000);
            if (next == null) break;
            activity = start(next);
        }
        return activity;
    }

    /** Builds, creates and shows the activity that an explicit intent names. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app started, waiting up to the given milliseconds of looper time for one. */
    public static Intent waitForNextStarted(long millis) {
        for (long t = 0; t < millis; t += 50) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return null;
    }

    /** The next activity the app started, waiting (server answers included) until there is one. */
    public static Intent nextStarted() {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Puts the signed-in user in trial (or out of it) on the server and lets the app read its state again. */
    public static void trial(StubServer server, String username, boolean on) {
        server.setTrial(username, on);
        boolean[] done = {false};
        ProfileManager.INSTANCE.getSubscriptionStatus(new ApiManager.ApiListener() {
            @Override public void success(JSONObject response, JSONArray array) { done[0] = true; }
            @Override public void failed(ApiError error, VolleyError volleyError) { throw new AssertionError(error.error); }
        });
        waitFor(() -> done[0]);
    }

    /** The colour at the centre of the picture an ImageView shows (a bitmap, or a GIF's first frame); 0 while it shows none. */
    public static int colour(ImageView view) {
        Drawable picture = view.getDrawable();
        Bitmap bitmap = picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap()
                : picture instanceof GifDrawable ? ((GifDrawable) picture).getFirstFrame() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}

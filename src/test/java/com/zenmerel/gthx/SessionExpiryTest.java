package com.zenmerel.gthx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.zenmerel.gthx.account.OnboardingActivity;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.splash.SplashActivity;
import com.zenmerel.gthx.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A 401 answer logs out and restarts at onboarding. Alone in its class: ProfileManager starts the splash from the
 * Application it was built with, which only the JVM's first test shares with Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    @Test
    public void anAnswer401ReturnsToOnboarding() throws Exception {
        StubServer server = TestApp.startServer();
        try {
            TestApp.signUp(server, "hal", "secret123");
            // The server no longer knows the stored tokens; the settings screen's call is answered 401.
            synchronized (server) { server.tokens.clear(); }
            ProfileManager.INSTANCE.getSettings(new ApiManager.ApiListener() {
                @Override public void success(JSONObject response, JSONArray responseArray) { }
                @Override public void failed(ApiError apiError, VolleyError volleyError) { }
            });
            TestApp.waitFor(() -> !ProfileManager.INSTANCE.isLoggedIn());
            Intent splash = TestApp.waitForNextStarted(2000);
            assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
            assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            TestApp.start(splash);
            assertEquals(OnboardingActivity.class.getName(), TestApp.waitForNextStarted(2000).getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}

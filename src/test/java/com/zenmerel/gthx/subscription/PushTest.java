/*
 * Drives push end to end against a stub server. A token planted in the instance-id preferences
 * reaches the server when the user signs in. A message handed straight to the app's messaging
 * service must post a notification, and tapping it must route from splash to main to the course
 * detail screen. The test starts each screen in that chain by hand from the intent the previous
 * one launched, one hop at a time.
 */
package com.zenmerel.gthx.subscription;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.account.signin.SignInActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.main.discover.DiscoverDetailActivity;
import com.zenmerel.gthx.messaging.GthxFirebaseMessagingService;
import com.zenmerel.gthx.splash.SplashActivity;
import com.zenmerel.gthx.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Course id carried in the push data, and expected back as the detail screen's extra.
     */
    private static final String COURSE = "4b30e650-f035-11e9-8525-8c023674800c";
    private StubServer server;

    @Before
    public void setUp() { server = TestApp.startServer(); }

    @After
    public void tearDown() { server.stop(); }

    @Test
    public void signInRegistersTheTokenAndATappedPushOpensItsCourse() throws Exception {
        TestApp.signUp(server, "pia", "secret123");
        // The token FCM gave this install, in the instance-id library's own store as the library keeps it.
        Context app = RuntimeEnvironment.getApplication();
        // Written before sign-in so the token is already in the store when the app registers its
        // device; commit() writes synchronously, so the sign-in click below cannot run ahead of
        // it.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|100000000000|*",
                "{\"token\":\"fcm-token-1\",\"appVersion\":\"118\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
        Activity signIn = TestApp.start(new Intent(app, SignInActivity.class));
        ((EditText) signIn.findViewById(R.id.emailEditText)).setText("pia");
        ((EditText) signIn.findViewById(R.id.passwordEditText)).setText("secret123");
        signIn.findViewById(R.id.nextButton).performClick();
        // Polls until the server has any registered device; the map is read under the server's
        // monitor, as in the assertion below.
        TestApp.waitFor(() -> { synchronized (server) { return !server.devices.isEmpty(); } });
        synchronized (server) {
            // Only one device is expected, so the first entry's fcm_token field must equal the
            // planted token.
            assertEquals("fcm-token-1", server.devices.values().iterator().next().get("fcm_token").getAsString());
        }

        // FCM hands the message to the app's messaging service.
        Bundle message = new Bundle();
        message.putString("gcm.notification.e", "1");
        message.putString("gcm.notification.title", "New course");
        message.putString("gcm.notification.body", "Facing uncertainty");
        message.putString("course_id", COURSE);
        // The service is created through Robolectric so it has a context, then handed the bundle
        // wrapped as a RemoteMessage, the way FCM would deliver it.
        Robolectric.buildService(GthxFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));

        // get(0) is safe here because this is the only notification the test posts.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("New course", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Facing uncertainty", shown.extras.getString(Notification.EXTRA_TEXT));

        // Tapping it opens the splash screen, which routes to Main, which opens the course the data names.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        TestApp.start(tapped);
        // Each hop waits, with a limit of 2000, for the activity the just-started screen launches,
        // then starts that activity itself.
        Intent main = TestApp.waitForNextStarted(2000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        TestApp.start(main);
        Intent course = TestApp.waitForNextStarted(2000);
        assertEquals(DiscoverDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(COURSE, course.getStringExtra(DiscoverDetailActivity.PARAM_COURSE_ID));
    }
}

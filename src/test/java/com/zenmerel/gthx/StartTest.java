/*
 * Checks the two ways a start can go, each with a fresh StubServer. Logged out, the launch route
 * ends at onboarding. After a sign-up, a restart is imitated by dropping the user held in memory
 * and running the Application's onCreate again, so the user must be rebuilt from stored tokens and
 * the server's state before the launch reaches MainActivity.
 */
package com.zenmerel.gthx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmerel.gthx.account.OnboardingActivity;
import com.zenmerel.gthx.global.GThxApplication;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loggedOutStartReachesOnboarding() throws Exception {
        ProfileManager.INSTANCE.logout();
        assertTrue(TestApp.launch() instanceof OnboardingActivity);
    }

    @Test
    public void restartWithStoredTokensRestoresTheUserAndReachesMain() throws Exception {
        TestApp.signUp(server, "bea", "secret123");
        // A restart keeps only what is stored: the user in memory is gone, the Application starts again.
        Field currentUser = ProfileManager.class.getDeclaredField("currentUser");
        currentUser.setAccessible(true);
        currentUser.set(ProfileManager.INSTANCE, null);
        GThxApplication.getInstance().onCreate();

        assertEquals("bea", ProfileManager.INSTANCE.getCurrentUser().username);
        // The gates read the server's state: neither trial nor subscribed.
        assertFalse(ProfileManager.INSTANCE.isTrialOrSubscribed());
        assertTrue(TestApp.launch() instanceof MainActivity);
    }
}

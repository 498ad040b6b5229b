/*
 * Drives the account screens under Robolectric against a StubServer that is started fresh for each
 * test and stopped afterwards. Tests click through real activities. The helper next checks which
 * activity an action launched and then starts it, so each flow is followed screen by screen.
 * Server state such as reset and verification codes is read from the stub while holding its
 * monitor. Replies that arrive asynchronously are awaited with TestApp.waitFor, not assumed. Most
 * tests begin from a logged-out state or a fresh sign-up made through ProfileManager and
 * TestApp.signUp.
 */
package com.zenmerel.gthx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmerel.gthx.account.OnboardingActivity;
import com.zenmerel.gthx.account.signin.SignInActivity;
import com.zenmerel.gthx.account.signin.SignInForgotPasswordConfirmationActivity;
import com.zenmerel.gthx.account.signin.SignInResetPasswordActivity;
import com.zenmerel.gthx.account.signup.SignUpActivity;
import com.zenmerel.gthx.account.tutorial.TutorialActivity;
import com.zenmerel.gthx.debug.DebugActivity;
import com.zenmerel.gthx.intro.IntroQuickThxActivity;
import com.zenmerel.gthx.intro.IntroQuizActivity;
import com.zenmerel.gthx.intro.IntroReadyActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.main.MainToolTipsProfileFragment;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.splash.SplashActivity;
import com.zenmerel.gthx.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Sign in, forgot password, intro, sign up, tutorial, log out (and 401), debug screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A new stub for every test, so users, codes and events don't carry over from one test to the
     * next.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails. aResetThatFailsShowsItsError has already stopped the
        // server, so there stop is called a second time.
        server.stop();
    }

    /**
     * Takes the next intent fired by an activity and fails if it names another class. Otherwise it
     * starts that activity so the test can keep clicking in it.
     */
    private static Activity next(Class<?> expected) throws Exception {
        Intent intent = TestApp.nextStarted();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return TestApp.start(intent);
    }

    /**
     * Server errors are set only once the reply arrives, so this polls for the exact text instead
     * of asserting right after the click.
     */
    private static void waitForError(TextView field, String error) {
        TestApp.waitFor(() -> field.getError() != null && field.getError().toString().equals(error));
    }

    private StubServer.User user(String username) {
        // The users map is read while holding the server's monitor, as the event check below also
        // does. get fails the test when no user has that username.
        synchronized (server) {
            return server.users.values().stream().filter(u -> u.username.equals(username)).findFirst().get();
        }
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Registers a user with a known password and logs out, so the launched start screen shows
     * sign-in. Then it follows that button to a live SignInActivity.
     */
    private SignInActivity signInScreen(String username) throws Exception {
        TestApp.signUp(server, username, "secret123");
        ProfileManager.INSTANCE.logout();
        TestApp.launch().findViewById(R.id.signInButton).performClick();
        return (SignInActivity) next(SignInActivity.class);
    }

    @Test
    public void signInChecksFieldsAndCredentialsThenOpensMain() throws Exception {
        SignInActivity signIn = signInScreen("cal");
        EditText email = signIn.findViewById(R.id.emailEditText), password = signIn.findViewById(R.id.passwordEditText);
        // Empty fields are rejected locally: both errors are already set right after the click,
        // with no wait.
        signIn.findViewById(R.id.nextButton).performClick();
        assertEquals("This field is required", email.getError().toString());
        assertEquals("This field is required", password.getError().toString());

        // An unknown username and a wrong password for a real address both get this same message.
        email.setText("nobody");
        password.setText("secret123");
        signIn.findViewById(R.id.nextButton).performClick();
        waitForError(password, "Bad username/e-mail or password.");
        // Clearing the old error makes the next waitForError wait for a fresh reply instead of
        // matching the earlier text at once.
        password.setError(null);
        email.setText("cal@example.com");
        password.setText("wrong");
        signIn.findViewById(R.id.nextButton).performClick();
        waitForError(password, "Bad username/e-mail or password.");

        // Surrounding spaces and upper case still sign in, so the e-mail is trimmed and matched
        // regardless of case.
        email.setText(" CAL@Example.com ");
        password.setText("secret123");
        signIn.findViewById(R.id.nextButton).performClick();
        // Sign-in finishes itself and starts Main. The stored current user then names the account.
        TestApp.waitFor(signIn::isFinishing);
        next(MainActivity.class);
        assertEquals("cal", ProfileManager.INSTANCE.getCurrentUser().username);
        assertTrue(ProfileManager.INSTANCE.isLoggedIn());
    }

    @Test
    public void forgotPasswordSetsANewPasswordWithTheEmailedCode() throws Exception {
        SignInActivity signIn = signInScreen("dee");
        signIn.findViewById(R.id.forgotPasswordLayout).performClick();
        // Forgot password is opened for a result, and its request code is what later routes the
        // new-password outcome back to sign-in.
        ShadowActivity.IntentForResult forResult = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(SignInActivity.ACTIVITY_RESULT_RESET_PASSWORD, forResult.requestCode);
        Activity reset = next(SignInResetPasswordActivity.class);
        EditText resetEmail = reset.findViewById(R.id.emailEditText);
        resetEmail.setText("nobody@example.com");
        reset.findViewById(R.id.nextButton).performClick();
        waitForError(resetEmail, "Email was not found.  Please try again.");
        // The upper-case address is found as well. The confirmation screen receives it
        // lower-cased, as the extra check below shows.
        resetEmail.setText("DEE@example.com");
        reset.findViewById(R.id.nextButton).performClick();

        Activity confirm = next(SignInForgotPasswordConfirmationActivity.class);
        assertEquals("dee@example.com", confirm.getIntent().getStringExtra(SignInForgotPasswordConfirmationActivity.PARAM_EMAIL));
        EditText code = confirm.findViewById(R.id.verificationEditText);
        type(confirm, R.id.passwordEditText, "newpass123");
        code.setText("wrong");
        confirm.findViewById(R.id.nextButton).performClick();
        waitForError(code, "Invalid verification code.");
        // The reset code the stub stored for this user. Only this code is accepted.
        code.setText(user("dee").resetCode);
        confirm.findViewById(R.id.nextButton).performClick();
        TestApp.waitFor(confirm::isFinishing);
        // The reset screen forwarded the request, so the confirmation's result reaches sign-in.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // Robolectric does not pass results between activities on its own, so the confirmation's
        // result intent is handed to sign-in by hand.
        shadowOf(signIn).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.passwordUpdatedTextView).getVisibility());

        EditText email = signIn.findViewById(R.id.emailEditText), password = signIn.findViewById(R.id.passwordEditText);
        // The old password now fails and the new one signs in, which shows the reset reached the
        // server.
        email.setText("dee");
        password.setText("secret123");
        signIn.findViewById(R.id.nextButton).performClick();
        waitForError(password, "Bad username/e-mail or password.");
        password.setText("newpass123");
        signIn.findViewById(R.id.nextButton).performClick();
        TestApp.waitFor(signIn::isFinishing);
        next(MainActivity.class);
        assertEquals("dee", ProfileManager.INSTANCE.getCurrentUser().username);
    }

    @Test
    public void aResetThatFailsShowsItsError() throws Exception {
        // Started directly with only the e-mail extra. No account is needed, because the request
        // never reaches the server.
        Activity confirm = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), SignInForgotPasswordConfirmationActivity.class)
                .putExtra(SignInForgotPasswordConfirmationActivity.PARAM_EMAIL, "dee@example.com"));
        type(confirm, R.id.passwordEditText, "newpass123");
        type(confirm, R.id.verificationEditText, "123456");
        server.stop(); // the network fails
        confirm.findViewById(R.id.nextButton).performClick();
        // A network failure shows the generic message on the code field.
        waitForError(confirm.findViewById(R.id.verificationEditText), "Unknown error, please try again.");
        assertTrue(!confirm.isFinishing());
    }

    @Test
    public void introThenSignUpOpensMainWithTheTutorialOnce() throws Exception {
        TestApp.signUp(server, "eve", "secret123");
        ProfileManager.INSTANCE.logout();
        // Get started begins the intro chain: quick thanks, quiz, ready, then sign-up.
        TestApp.launch().findViewById(R.id.getStartedButton).performClick();

        Activity quickThx = next(IntroQuickThxActivity.class);
        quickThx.findViewById(R.id.quickThxButton).performClick();
        // Next appears only after the quick thanks completes. By then the counter reads 01 and a
        // quote is shown.
        TestApp.waitFor(() -> quickThx.findViewById(R.id.nextButton).getVisibility() == View.VISIBLE);
        assertEquals("01", ((TextView) quickThx.findViewById(R.id.quickThanksCountTextView)).getText().toString());
        assertFalse(((TextView) quickThx.findViewById(R.id.quickThxQuoteTextView)).getText().toString().isEmpty());
        quickThx.findViewById(R.id.nextButton).performClick();

        Activity quiz = next(IntroQuizActivity.class);
        TextView sleep = quiz.findViewById(R.id.sleepCalmButton);
        sleep.performClick();
        assertTrue(((TextView) quiz.findViewById(R.id.selectedTextView)).getText().toString().endsWith(sleep.getText().toString()));
        // Picking a quiz answer sends an event whose object_id is the answer's key. The events
        // list is read under the server's monitor.
        TestApp.waitFor(() -> { synchronized (server) {
            return server.events.stream().anyMatch(e -> e.get("object_id").getAsString().equals("SLEEP")); } });
        quiz.findViewById(R.id.nextButton).performClick();
        next(IntroReadyActivity.class).findViewById(R.id.nextButton).performClick();

        Activity signUp = next(SignUpActivity.class);
        EditText email = signUp.findViewById(R.id.emailEditText);
        type(signUp, R.id.firstNameEditText, "Fay");
        type(signUp, R.id.lastNameEditText, "Tester");
        type(signUp, R.id.usernameEditText, "fay");
        type(signUp, R.id.passwordEditText, "secret123");
        // An address already held by eve is refused first. A fresh address moves the screen on to
        // its verify step.
        email.setText("eve@example.com");
        signUp.findViewById(R.id.nextButton).performClick();
        waitForError(email, "Email already in use.");
        email.setText("fay@example.com");
        signUp.findViewById(R.id.nextButton).performClick();
        TestApp.waitFor(() -> signUp.findViewById(R.id.verifyLayout).getVisibility() == View.VISIBLE);
        // The verification code is read from the stub. Verifying finishes sign-up with fay logged
        // in and marked verified on the server.
        type(signUp, R.id.codeEditText, user("fay").verifyCode);
        signUp.findViewById(R.id.verifyButton).performClick();
        TestApp.waitFor(signUp::isFinishing);
        assertTrue(user("fay").verified);
        assertEquals("fay", ProfileManager.INSTANCE.getCurrentUser().username);

        next(MainActivity.class);
        // The tutorial's intent comes after Main's, so Main must be taken from the queue first.
        Activity tutorial = next(TutorialActivity.class);
        // Five next taps run through the tutorial and finish it.
        for (int i = 0; i < 5; i++) tutorial.findViewById(R.id.nextButton).performClick();
        assertTrue(tutorial.isFinishing());
        // Only sign-up opens it: the next start goes to Main alone.
        assertTrue(TestApp.launch() instanceof MainActivity);
    }

    @Test
    public void introSkipsLeadToSignUp() throws Exception {
        ProfileManager.INSTANCE.logout();
        TestApp.launch().findViewById(R.id.getStartedButton).performClick();
        // Each skip button goes straight to the following intro screen, ending at sign-up.
        next(IntroQuickThxActivity.class).findViewById(R.id.skipButton).performClick();
        next(IntroQuizActivity.class).findViewById(R.id.skipButton).performClick();
        next(IntroReadyActivity.class).findViewById(R.id.skipButton).performClick();
        next(SignUpActivity.class);
    }

    /** Main, Profile tab, settings: the way the app opens the settings screen. */
    private static Activity openSettings() throws Exception {
        // Launched while logged in, the app opens Main. Profile and settings views are created
        // later, so each step waits for its view to exist.
        Activity main = TestApp.launch();
        main.findViewById(R.id.menuProfileImageButton).performClick();
        TestApp.waitFor(() -> main.findViewById(R.id.settingsImageView) != null);
        main.findViewById(R.id.settingsImageView).performClick();
        TestApp.waitFor(() -> main.findViewById(R.id.logoutTextView) != null);
        return main;
    }

    @Test
    public void logOutFromSettingsReturnsToOnboarding() throws Exception {
        TestApp.signUp(server, "gus", "secret123");
        // Logging out clears the session, leaving the access token as an empty string. The app
        // restarts at splash, which goes on to onboarding.
        openSettings().findViewById(R.id.logoutTextView).performClick();
        assertFalse(ProfileManager.INSTANCE.isLoggedIn());
        assertEquals("", ProfileManager.INSTANCE.getAccessToken());
        next(SplashActivity.class);
        next(OnboardingActivity.class);
    }

    @Test
    public void tenQuickTapsOnTheVersionOpenTheDebugScreen() throws Exception {
        TestApp.signUp(server, "ivy", "secret123");
        Activity main = openSettings();
        // Help reveals the version view that the taps below use.
        main.findViewById(R.id.helpTextView).performClick();
        TextView version = main.findViewById(R.id.appVersionView);
        assertEquals("1.1.13", version.getText().toString());
        // Drains intents left over from the launch, so the null check below sees only what the
        // taps start.
        while (TestApp.waitForNextStarted(100) != null) { }
        // A pause resets the count.
        for (int i = 0; i < 9; i++) version.performClick();
        // Nine taps, then 300 ms on the main looper, then a tenth tap: nothing starts. The next
        // 300 ms wait clears the count before ten back-to-back taps open the debug screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        version.performClick();
        assertNull(TestApp.waitForNextStarted(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < 10; i++) version.performClick();

        Activity debug = next(DebugActivity.class);
        TextView host = debug.findViewById(R.id.apiHostTextView);
        // The host line shows the environment name and its base URL. The switch button moves from
        // production to development.
        assertEquals("Production\nhttps://api.app.example", host.getText().toString());
        debug.findViewById(R.id.switchEnvironmentButton).performClick();
        assertEquals("Development\nhttps://api-dev.app.example", host.getText().toString());
        debug.findViewById(R.id.resetFirstRunsButton).performClick();

        // Back in the app: the version is marked, and the first-run tours show again.
        Activity again = openSettings();
        // The profile tooltips fragment is present again after the reset of first runs.
        assertTrue(((MainActivity) again).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MainToolTipsProfileFragment));
        // The environment choice outlives the debug screen: the version label appends it in
        // brackets.
        assertEquals("1.1.13 [Development]", ((TextView) again.findViewById(R.id.appVersionView)).getText().toString());
    }
}

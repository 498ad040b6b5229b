/*
 * Drives the main screen through Robolectric against a fresh stub server for each test. Each test
 * signs users up on the server, plants thanks directly in its maps, starts MainActivity, and taps
 * views. It then checks the next started intent and its extras, the ViewPager page, or the
 * server's recorded marks and goals. The server's maps are always read and written inside
 * synchronized(server). Started activities are only recorded, so a test starts the recorded intent
 * itself when it needs that screen, and each helper that takes the next intent removes it from the
 * queue.
 */
package com.zenmerel.gthx.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.main.discover.DiscoverDetailActivity;
import com.zenmerel.gthx.main.home.firstRun.FirstRunActivity;
import com.zenmerel.gthx.main.home.firstRun.FirstRunDayFragment;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.splash.SplashActivity;
import com.zenmerel.gthx.stubserver.StubServer;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new server for every test, so users, thanks and marks never carry over from one test to
     * the next.
     */
    @Before
    public void setUp() { server = TestApp.startServer(); }

    @After
    public void tearDown() { server.stop(); }

    /**
     * Waits until the quick-thanks title has text, taken as the sign that home content has
     * arrived. Taps made before that could land on rows that are not there yet.
     */
    private MainActivity main() throws Exception {
        MainActivity main = (MainActivity) TestApp.start(new Intent(app, MainActivity.class));
        TestApp.waitFor(() -> ((TextView) main.findViewById(R.id.quickThanksTitleTextView)).getText().length() > 0);
        return main;
    }

    /**
     * Takes the next recorded started intent and fails unless it targets the given class. Each
     * call uses up one intent, so a test must call it once per launch, in launch order.
     */
    private Intent opened(Class<?> type) {
        Intent next = TestApp.nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Looks the user up by username under the server lock. findFirst().get() throws if nobody
     * signed up with that name, so signUp must come first.
     */
    private String id(String username) {
        synchronized (server) { return server.users.values().stream().filter(u -> u.username.equals(username)).findFirst().get().id; }
    }

    /** A thanks as the server holds it once sent (world: the sender's public one). */
    private String click(String from, String to, boolean world) {
        StubServer.Click c = new StubServer.Click();
        // A random UUID as the id keeps repeated calls from overwriting each other in the clicks
        // map; the image is a path on the server.
        c.id = UUID.randomUUID().toString(); c.from = id(from); c.to = id(to); c.world = world; c.image = "/files/c.jpg";
        synchronized (server) { server.clicks.put(c.id, c); }
        return c.id;
    }

    /**
     * The position is a child index among the RecyclerView's current child views, not an adapter
     * position, so 0 is the first row that was created.
     */
    private static View row(Activity a, int list, int position, int id) {
        return ((RecyclerView) a.findViewById(list)).getChildAt(position).findViewById(id);
    }

    private static View programmed(Activity a, int position, int id) {
        // The first row of the messages list holds its own nested RecyclerView; the position picks
        // a child of that inner list.
        return ((RecyclerView) row(a, R.id.messagesRecyclerView, 0, R.id.recyclerView)).getChildAt(position).findViewById(id);
    }

    /**
     * Page 3 is the one the Moment menu button selects, and page 0 is where the home screen
     * starts.
     */
    private static int page(Activity a) { return ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem(); }

    @Test
    public void tabsBadgesFriendsAndBack() throws Exception {
        TestApp.signUp(server, "ann", "secret123");
        TestApp.signUp(server, "bea", "secret123");
        String clickId = click("ann", "bea", false);
        MainActivity main = main();
        // One thanks was planted for the second user, so the journal badge reads "1" while the
        // home label stays hidden.
        assertEquals("1", ((TextView) main.findViewById(R.id.menuJournalTextView)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.menuHomeTextView).getVisibility());

        main.findViewById(R.id.menuMomentImageButton).performClick();
        assertEquals(3, page(main));
        assertTrue(main.findViewById(R.id.menuMomentImageButton).isSelected());
        // Back from page 3 returns to page 0 instead of closing; only a second back on page 0
        // finishes the activity.
        main.onBackPressed();
        assertEquals(0, page(main));

        row(main, R.id.friendsRecyclerView, 0, R.id.actionImageView).performClick();
        // The appreciate mark is stored under the key "appreciate:" plus the thanks id, as a set
        // of user ids. getOrDefault with an empty set keeps the poll from failing before the mark
        // exists.
        TestApp.waitFor(() -> { synchronized (server) { return server.marks.getOrDefault("appreciate:" + clickId, Set.of()).contains(id("bea")); } });
        // The row body, unlike its action icon, opens journey history carrying both the sender's
        // id and the thanks id.
        row(main, R.id.friendsRecyclerView, 0, R.id.containerLayout).performClick();
        Intent journey = opened(JourneyHistoryActivity.class);
        assertEquals(id("ann"), journey.getStringExtra(JourneyHistoryActivity.PARAM_USER_ID));
        assertEquals(clickId, journey.getStringExtra(JourneyHistoryActivity.PARAM_CLICK_ID));

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void programmedItemsSendThxCoursesAndLockedItems() throws Exception {
        TestApp.signUp(server, "ann", "secret123");
        TestApp.signUp(server, "bea", "secret123");
        click("bea", "ann", false);
        click("ann", "ann", true);
        // Adds the follow straight into the user's set under the lock; the "course:" prefix is the
        // same key form that DiscoverTest checks after a follow tap.
        synchronized (server) { server.users.get(id("bea")).follows.add("course:course-sleep"); }
        MainActivity main = main();

        programmed(main, 1, R.id.imageView).performClick();
        assertEquals(3, page(main));
        programmed(main, 2, R.id.rootLayout).performClick();
        // Item 2 opens the course whose id DiscoverTest also uses as SIXTY.
        assertEquals("a9ea7f34-cf34-11e9-86d1-6ad08ee0008f", TestApp.nextStarted().getStringExtra("PARAM_COURSE_ID"));
        // Locked: the public thanks (not free), the starter pack and quick thanks open the upsell.
        programmed(main, 4, R.id.imageView).performClick();
        // Each locked tap launches its own upsell, so each one needs its own opened call to keep
        // the queue in step.
        opened(SubscriptionUpsellActivity.class);
        main.findViewById(R.id.firstRunButton).performClick();
        opened(SubscriptionUpsellActivity.class);
        main.findViewById(R.id.quickThxButton).performClick();
        opened(SubscriptionUpsellActivity.class);

        ((RecyclerView) row(main, R.id.messagesRecyclerView, 1, R.id.recyclerView)).getChildAt(0).findViewById(R.id.backgroundImageView).performClick();
        // The first card of messages row 1 opens the creator with the first user's id as the
        // sender.
        Intent creator = opened(CreatorActivity.class);
        assertEquals(id("ann"), creator.getStringExtra(CreatorActivity.PARAM_FROM_USER_ID));
        ((RecyclerView) row(main, R.id.messagesRecyclerView, 2, R.id.recyclerView)).getChildAt(0).findViewById(R.id.networkImageView).performClick();
        // Row 2 lists the course that was followed above, by its short id.
        assertEquals("course-sleep", TestApp.nextStarted().getStringExtra("PARAM_COURSE_ID"));
        row(main, R.id.adRecyclerView, 0, R.id.networkImageView).performClick();
        // The ad opens its link as the intent's data rather than as an activity of the app.
        assertEquals(Uri.parse("https://share.example/about"), TestApp.nextStarted().getData());
        row(main, R.id.subscriptionRecyclerView, 0, R.id.networkImageView).performClick();
        opened(SubscriptionUpsellActivity.class);

        TestApp.trial(server, "bea", true);
        // With a trial granted, the same public-thanks item that opened the upsell above now opens
        // journey history. The list was not reloaded, so the gate is read at tap time.
        programmed(main, 4, R.id.imageView).performClick();
        opened(JourneyHistoryActivity.class);
    }

    @Test
    public void welcomeQuickThanksAndFirstRunGoals() throws Exception {
        TestApp.signUp(server, "bea", "secret123");
        TestApp.trial(server, "bea", true);
        MainActivity main = main();
        // No thanks received: the friends section stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.yourAppreciationsTextView).getVisibility());

        main.findViewById(R.id.welcomePlayImageView).performClick();
        // getCreatedFromResId on the drawable's shadow tells which resource it was loaded from,
        // here the pause icon that replaces play after the tap.
        assertEquals(R.drawable.icon_pause_ring, shadowOf(((ImageView) main.findViewById(R.id.welcomePlayImageView)).getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.welcomeCloseImageView).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.welcomeLayout).getVisibility());

        main.findViewById(R.id.quickThxButton).performClick();
        // The count is shown with two digits, so one quick thanks reads "01".
        TestApp.waitFor(() -> "01".equals(((TextView) main.findViewById(R.id.quickThanksCountTextView)).getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.quickThxQuoteTextView).getVisibility());

        main.findViewById(R.id.firstRunButton).performClick();
        // The starter pack button, opened with a trial, sends day 0 in PARAM_DAY.
        Intent start = TestApp.nextStarted();
        assertEquals(0, start.getIntExtra(FirstRunActivity.PARAM_DAY, -1));
        // Waits for the server to record both the day-1 quick-thanks goal and the finished welcome
        // before the first-run screen is started by hand.
        TestApp.waitFor(() -> { synchronized (server) { return server.users.get(id("bea")).goals.contains("GOAL_TAP_QUICK_THX_DAY_1_EVENT") && server.users.get(id("bea")).welcomeDone; } });
        FirstRunActivity firstRun = (FirstRunActivity) TestApp.start(start);
        // Slots are indexed by each fragment's PARAM_DAY argument; slot 0 is never waited for.
        // Only fragments that already have a view are kept, so their check boxes can be read.
        FirstRunDayFragment[] days = new FirstRunDayFragment[4];
        TestApp.waitFor(() -> {
            for (Fragment f : firstRun.getSupportFragmentManager().getFragments())
                if (f instanceof FirstRunDayFragment && f.getView() != null) days[f.getArguments().getInt(FirstRunDayFragment.PARAM_DAY)] = (FirstRunDayFragment) f;
            return days[1] != null && days[2] != null && days[3] != null;
        });
        // Day 1's first goal is ticked because a quick thanks was just sent; day 2's first goal is
        // not.
        assertEquals(R.drawable.check_box_selected, shadowOf(((ImageView) days[1].getView().findViewById(R.id.goal1ImageView)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.check_box, shadowOf(((ImageView) days[2].getView().findViewById(R.id.goal1ImageView)).getDrawable()).getCreatedFromResId());

        // Each goal's tap and the route Main takes for its result.
        days[2].getView().findViewById(R.id.goal1TextView).performClick();
        // The result is handed to main by hand, using the code and intent that firstRun recorded.
        // A day-2 thanks goal keeps main on page 0 and stores day 2 under
        // STARTER_PACK_TAP_THX_DAY.
        main.onActivityResult(MainActivity.ACTIVITY_RESULT_FIRST_RUN, shadowOf(firstRun).getResultCode(), shadowOf(firstRun).getResultIntent());
        assertEquals(0, page(main));
        assertEquals(2, SharedPreferencesManager.INSTANCE.getSharedPreferences().getInt("STARTER_PACK_TAP_THX_DAY", 0));
        days[1].getView().findViewById(R.id.inspirationTextView).performClick();
        // Every inspiration link goes back to main with RESULT_OK, and the day decides where main
        // goes: day 1 opens a discover detail, day 2 selects page 3, and day 3 opens the public
        // journal.
        main.onActivityResult(MainActivity.ACTIVITY_RESULT_FIRST_RUN, Activity.RESULT_OK, shadowOf(firstRun).getResultIntent());
        opened(DiscoverDetailActivity.class);
        days[2].getView().findViewById(R.id.inspirationTextView).performClick();
        main.onActivityResult(MainActivity.ACTIVITY_RESULT_FIRST_RUN, Activity.RESULT_OK, shadowOf(firstRun).getResultIntent());
        assertEquals(3, page(main));
        days[3].getView().findViewById(R.id.inspirationTextView).performClick();
        main.onActivityResult(MainActivity.ACTIVITY_RESULT_FIRST_RUN, Activity.RESULT_OK, shadowOf(firstRun).getResultIntent());
        assertTrue(TestApp.nextStarted().getBooleanExtra(JourneyHistoryActivity.PARAM_IS_PUBLIC, false));
        // Opening the public journal also makes the server record its goal.
        TestApp.waitFor(() -> { synchronized (server) { return server.users.get(id("bea")).goals.contains("GOAL_OPEN_PUBLIC_JOURNAL_EVENT"); } });
    }

    @Test
    public void firstRunIntroOpensItsDayOrSaysItCannotLoad() throws Exception {
        TestApp.signUp(server, "bea", "secret123");
        // The shared intent is copied with new Intent(start) for each launch, so the day extra
        // added for one launch never leaks into the other.
        Intent start = new Intent(app, FirstRunActivity.class).putExtra(FirstRunActivity.PARAM_BUTTON_MESSAGE, "Continue Day 3");
        FirstRunActivity firstRun = (FirstRunActivity) TestApp.start(new Intent(start).putExtra(FirstRunActivity.PARAM_DAY, 3));
        TestApp.waitFor(() -> firstRun.findViewById(R.id.dayTextView) != null);
        firstRun.findViewById(R.id.dayTextView).performClick();
        // Tapping the day label moves firstRun's pager to the page that matches the requested day.
        assertEquals(3, page(firstRun));

        // Offline: the goals cannot load, so the screen says so and closes instead of staying blank.
        System.setProperty("gthx.server", "http://127.0.0.1:1");
        FirstRunActivity offline = (FirstRunActivity) TestApp.start(new Intent(start).putExtra(FirstRunActivity.PARAM_DAY, 1));
        // The screen finishes itself on failure; only after that is the latest toast checked.
        TestApp.waitFor(offline::isFinishing);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Runs the main looper until it is idle, so pending fragment transactions are committed. It
     * returns the fragment in rootLayout, or null when no tip is showing.
     */
    private Fragment tip(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    private void tapThrough(MainActivity main, int taps) {
        for (int i = 0; i < taps; i++) {
            // The tip is looked up again on every tap, because a tap may swap or remove it. It
            // throws if the tip goes away before all taps are made.
            tip(main).getView().findViewById(R.id.button).performClick();
        }
    }

    @Test
    public void toursShowOnce() throws Exception {
        TestApp.signUp(server, "bea", "secret123");
        // Resetting the first-run flags makes every tour show again for this user.
        SharedPreferencesManager.INSTANCE.resetFirstRuns();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = main();
        assertTrue(tip(main) instanceof MainToolTipsFragment);
        tapThrough(main, 4);
        // The fifth step of the home tour appears only after a delay, so the looper is advanced
        // 300 ms before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, tip(main).getView().findViewById(R.id.tip5Layout).getVisibility());
        tapThrough(main, 1);
        assertNull(tip(main));

        // Each pair is a menu button and the number of taps its tour takes. A second tap on the
        // same button must show nothing, so each tour runs only once.
        int[][] tours = {{R.id.menuDiscoverImageButton, 2}, {R.id.menuJournalImageButton, 3}, {R.id.menuProfileImageButton, 3}, {R.id.menuMomentImageButton, 1}};
        for (int[] tour : tours) {
            main.findViewById(tour[0]).performClick();
            assertTrue(tip(main) != null);
            tapThrough(main, tour[1]);
            assertNull(tip(main));
            main.findViewById(tour[0]).performClick();
            assertNull(tip(main));
        }
        // A freshly started main also shows no tip, so finishing the tours lasts beyond one
        // activity.
        assertNull(tip(main()));
    }

    @Test
    public void pushDataOpensItsJourneyCourseAndTabOnce() throws Exception {
        TestApp.signUp(server, "ann", "secret123");
        TestApp.signUp(server, "bea", "secret123");
        String clickId = click("ann", "bea", false);
        // Push extras go to the splash screen, which hands them on to main; main then opens that
        // thanks' journey, and the server marks the thanks seen.
        Intent push = new Intent(app, SplashActivity.class).putExtra("click_id", clickId).putExtra("user_id", id("ann"));
        TestApp.start(push);
        TestApp.start(TestApp.nextStarted());
        Intent journey = TestApp.nextStarted();
        assertEquals(clickId, journey.getStringExtra(JourneyHistoryActivity.PARAM_CLICK_ID));
        synchronized (server) { assertTrue(server.clicks.get(clickId).seen); }

        // A course id and a screen name open the course and select page 3.
        TestApp.start(new Intent(app, SplashActivity.class).putExtra("course_id", "course-sleep").putExtra("screen", "gratitude-candle"));
        MainActivity main = (MainActivity) TestApp.start(TestApp.nextStarted());
        assertEquals("course-sleep", TestApp.nextStarted().getStringExtra("PARAM_COURSE_ID"));
        assertEquals(3, page(main));
        // A second start of main stays on page 0 and launches nothing, so push data is acted on
        // only once.
        assertEquals(0, page(main()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void imageSharedFromAnotherAppOpensTheCreator() throws Exception {
        TestApp.signUp(server, "bea", "secret123");
        // Four bytes are enough for a byte-for-byte comparison with the copy the creator receives.
        File image = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3, 4});
        TestApp.start(new Intent(Intent.ACTION_SEND).setClass(app, SplashActivity.class).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
        // The splash screen's next intent is main, which is started so that it can open the
        // creator.
        TestApp.start(TestApp.nextStarted());
        Intent creator = opened(CreatorActivity.class);
        File copy = new File(creator.getStringExtra(CreatorActivity.PARAM_IMAGE_PATH));
        // The creator gets a path to a copy, and the copy must match the shared bytes exactly.
        assertTrue(Arrays.equals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void sharesWithNothingToCopyStillOpenTheApp() throws Exception {
        TestApp.signUp(server, "bea", "secret123");
        // Text, an image without a stream, and a file of the app's own data: Main opens, no creator, nothing copied.
        File own = new File(app.getFilesDir(), "own.jpg");
        Files.write(own.toPath(), new byte[]{1, 2, 3, 4});
        // Each share opens main, and within 1000 ms nothing further is launched.
        for (Intent share : new Intent[]{new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"),
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"),
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own))}) {
            TestApp.start(share.setClass(app, SplashActivity.class));
            TestApp.start(opened(MainActivity.class));
            assertNull(TestApp.waitForNextStarted(1000));
        }
        // No .jpg files may be left in the external cache after any of the three shares.
        assertEquals(0, app.getExternalCacheDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }

    private static Intent shared(Intent chooser) {
        // Unwraps chooser intents, including a chooser inside a chooser, down to the send intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        while (Intent.ACTION_CHOOSER.equals(send.getAction())) send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream must be a content Uri from the app's file provider, not a file path.
        assertEquals("co.gthx.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        return send;
    }

    @Test
    public void sharingWaitsForStorageThenSharesTheTappedItem() throws Exception {
        TestApp.signUp(server, "bea", "secret123");
        MainActivity main = main();
        // Programmed item 3 first asks for write permission; Robolectric records that request as a
        // started REQUEST_PERMISSIONS intent, which the next line takes off the queue.
        programmed(main, 3, R.id.imageView).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", TestApp.nextStarted().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is passed in by hand with REQUEST_SHARE_HOME; only then is the
        // chooser for the tapped item started.
        main.onRequestPermissionsResult(MainActivity.REQUEST_SHARE_HOME, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Share https://share.example/link", shared(TestApp.nextStarted()).getStringExtra(Intent.EXTRA_TEXT));

        // Permission is already granted here, so the share row opens its chooser at once, with its
        // own text.
        row(main, R.id.shareRecyclerView, 0, R.id.imageView).performClick();
        assertEquals("Share gratitude with friends https://share.example/link", shared(TestApp.nextStarted()).getStringExtra(Intent.EXTRA_TEXT));
    }
}

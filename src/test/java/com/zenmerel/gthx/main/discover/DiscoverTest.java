/*
 * Tests the Discover tab, course and leader detail screens and the session player against the stub
 * server. Every test starts a new server and clears stored preferences, so tooltips and other
 * first-time state show again. detail() starts DiscoverDetailActivity and waits until its content
 * is shown. row() lays out the list so that an adapter position has a view. player() reads a
 * fragment's private player by reflection. Follows, viewed sessions and goals are read from the
 * server's User object through has(), under the server lock.
 */
package com.zenmerel.gthx.main.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.main.discover.session.SessionActivity;
import com.zenmerel.gthx.main.discover.session.SessionAudioFragment;
import com.zenmerel.gthx.main.discover.session.SessionImageFragment;
import com.zenmerel.gthx.main.discover.session.SessionVideoFragment;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.stubserver.StubServer;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * Course ids served by the stub. CARE's first session opens without a trial, UNCERTAINTY's
     * sessions are locked until a trial, and SIXTY starts with an audio session followed by an
     * image session.
     */
    static final String CARE = "9cf6992c-cf2d-11e9-86d1-6ad08ee0008f";
    static final String SIXTY = "a9ea7f34-cf34-11e9-86d1-6ad08ee0008f";
    static final String UNCERTAINTY = "4b30e650-f035-11e9-8525-8c023674800c";

    private StubServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        // A fresh install each test: the managers' stored preferences outlive a test in this class.
        SharedPreferencesManager.INSTANCE.getEditor().clear().commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void discoverTabFiltersByTagAndSearchAndOpensACourse() throws Exception {
        TestApp.signUp(server, "dora", "secret123");
        // Main is launched, then switched to the Discover tab before the tab's views are read.
        FragmentActivity main = (FragmentActivity) TestApp.launch();
        main.findViewById(R.id.menuDiscoverImageButton).performClick();
        View tab = page(main, DiscoverFragment.class).getView();
        RecyclerView grid = tab.findViewById(R.id.recyclerView), tags = tab.findViewById(R.id.tagRecyclerView);
        EditText search = tab.findViewById(R.id.searchEditText);
        // Waits for the six unfiltered courses before laying out, so the tag list is filled too.
        TestApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 6);
        // A manual layout creates the view holders that findViewHolderForAdapterPosition needs.
        layout(tab);
        assertEquals(7, tags.getAdapter().getItemCount());
        tags.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.textView).performClick(); // Stress
        // The tag at position 4 narrows the grid to two courses. The search text narrows it
        // further: "zzz" leaves none and "take" leaves one.
        TestApp.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        search.setText("zzz");
        TestApp.waitFor(() -> grid.getAdapter().getItemCount() == 0);
        search.setText("take");
        TestApp.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        layout(tab);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        Intent next = TestApp.waitForNextStarted(1000);
        assertEquals(DiscoverDetailActivity.class.getName(), next.getComponent().getClassName());
        // The course left on screen opens its detail with CARE as the id.
        assertEquals(CARE, next.getStringExtra(DiscoverDetailActivity.PARAM_COURSE_ID));
    }

    @Test
    public void courseDetailPlaysHeaderFollowsAndOpensASession() throws Exception {
        StubServer.User user = signUp("cole");
        Activity detail = detail(DiscoverDetailActivity.PARAM_COURSE_ID, CARE);
        // The tooltip shows on the first visit and goes away on tap.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.toolTipLayout).getVisibility());
        detail.findViewById(R.id.toolTipButton).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.toolTipLayout).getVisibility());
        assertEquals("Kindness starts at home: gratitude for yourself.", text(detail, R.id.descriptionTextView));

        // An empty image_url shows the header video: the player gets transcoded_video_url.
        Player player = ((PlayerView) detail.findViewById(R.id.exoPlayerView)).getPlayer();
        TestApp.waitFor(() -> player.getCurrentMediaItem() != null);
        // The player loads the course's header video from the stub's files path.
        assertEquals(server.url() + "/files/course-care.mp4", uri(player));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.videoContainerLayout).getVisibility());
        detail.findViewById(R.id.videoSoundImageButton).performClick();
        // The sound button mutes the player to a volume of exactly 0 and switches to the sound-off
        // icon.
        assertEquals(0f, ((SimpleExoPlayer) player).getVolume(), 0f);
        assertEquals(R.drawable.icon_sound_off, resId(detail.findViewById(R.id.videoSoundImageButton)));
        detail.findViewById(R.id.videoPlayView).performClick();
        // Tapping the video sets playWhenReady and turns the play button invisible rather than
        // gone.
        assertTrue(player.getPlayWhenReady());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.videoPlayImageButton).getVisibility());

        // Follow and unfollow: the server toggles, the icon follows.
        detail.findViewById(R.id.followAddImageView).performClick();
        // Following adds "course:" plus the id to the user's follows, and the icon turns into
        // remove; a second tap removes the key and brings back the add icon.
        TestApp.waitFor(() -> has(user.follows, "course:" + CARE));
        TestApp.waitFor(() -> resId(detail.findViewById(R.id.followAddImageView)) == R.drawable.icon_remove_button);
        detail.findViewById(R.id.followAddImageView).performClick();
        TestApp.waitFor(() -> resId(detail.findViewById(R.id.followAddImageView)) == R.drawable.icon_add_button);
        assertFalse(has(user.follows, "course:" + CARE));

        // A free session opens the player at its index; the tooltip is not shown again.
        row(detail, 0).performClick();
        Intent next = TestApp.waitForNextStarted(1000);
        assertEquals(SessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra(SessionActivity.PARAM_SESSION_INDEX, -1));
        // Starting the detail again shows no tooltip, so its dismissal persists between starts
        // within the test.
        assertEquals(View.GONE, detail(DiscoverDetailActivity.PARAM_COURSE_ID, CARE).findViewById(R.id.toolTipLayout).getVisibility());
    }

    @Test
    public void paidCourseIsGatedUntilTrial() throws Exception {
        StubServer.User user = signUp("gia");
        Activity detail = detail(DiscoverDetailActivity.PARAM_COURSE_ID, UNCERTAINTY);
        // A locked session row shows the lock icon and opens the upsell instead of the player.
        assertEquals(R.drawable.icon_lock, resId(row(detail, 0).findViewById(R.id.playImageView)));
        row(detail, 0).performClick();
        assertEquals(SubscriptionUpsellActivity.class.getName(), TestApp.waitForNextStarted(1000).getComponent().getClassName());
        // A restricted user cannot follow a paid course.
        detail.findViewById(R.id.followAddImageView).performClick();
        // Waits up to 500 ms, throwing away any launch, so the follow tap has time to reach the
        // server before the follows set is checked.
        TestApp.waitForNextStarted(500);
        assertFalse(has(user.follows, "course:" + UNCERTAINTY));

        TestApp.trial(server, "gia", true);
        // After the trial, a row on the same screen opens the player without reopening it, so the
        // gate is read at tap time.
        row(detail, 1).performClick();
        assertEquals(SessionActivity.class.getName(), TestApp.waitForNextStarted(1000).getComponent().getClassName());
    }

    @Test
    public void leaderDetailShowsIntroAndFollows() throws Exception {
        StubServer.User user = signUp("lea");
        Activity detail = detail(DiscoverDetailActivity.PARAM_LEADER_ID, "leader-1");
        // Leader data arrives later than the list, so the test waits for the name before checking
        // anything else.
        TestApp.waitFor(() -> "Maya Rivers".equals(text(detail, R.id.nameTextView)));
        assertTrue(text(detail, R.id.descriptionTextView).startsWith("Maya has taught"));
        // The session heading is hidden on a leader's page, and the player loads the leader's
        // intro video.
        assertEquals(View.GONE, detail.findViewById(R.id.theSessionTextView).getVisibility());
        Player player = ((PlayerView) detail.findViewById(R.id.exoPlayerView)).getPlayer();
        assertEquals(server.url() + "/files/leader-1-intro.mp4", uri(player));
        detail.findViewById(R.id.followAddImageView).performClick();
        // Leader follows use the "leader:" key prefix.
        TestApp.waitFor(() -> has(user.follows, "leader:leader-1"));
        TestApp.waitFor(() -> resId(detail.findViewById(R.id.followAddImageView)) == R.drawable.icon_remove_button);
    }

    @Test
    public void sessionPlayerPagesAudioAndImageSessions() throws Exception {
        StubServer.User user = signUp("sam");
        row(detail(DiscoverDetailActivity.PARAM_COURSE_ID, SIXTY), 0).performClick();
        // The recorded session intent is started by hand, and the audio and image fragments are
        // taken from its pager.
        FragmentActivity session = (FragmentActivity) TestApp.start(TestApp.waitForNextStarted(1000));
        Fragment audio = page(session, SessionAudioFragment.class), image = page(session, SessionImageFragment.class);
        Player player = player(audio);
        // The opening audio page streams audio_url (as HLS) and starts by itself.
        assertEquals(server.url() + "/files/s-60-1.m4a", uri(player));
        assertTrue(player.getPlayWhenReady());
        // Opening a session records it as course id, slash, session index, together with the
        // listen goal.
        TestApp.waitFor(() -> has(user.viewedSessions, SIXTY + "/0") && has(user.goals, "GOAL_LISTEN_60_SECONDS_EVENT"));

        // Controls: seek forward 15 s; play/pause icon; the transcript replaces the controls.
        View controls = audio.getView().findViewById(R.id.playerControlsView);
        controls.findViewById(R.id.seekForwardImageButton).performClick();
        // Seek forward from position 0 lands at exactly 15000 ms.
        assertEquals(15000, player.getCurrentPosition());
        controls.findViewById(R.id.playImageButton).performClick();
        assertEquals(R.drawable.icon_pause, resId(controls.findViewById(R.id.playImageButton)));
        audio.getView().findViewById(R.id.transcriptImageView).performClick();
        assertEquals(View.VISIBLE, audio.getView().findViewById(R.id.transcriptLayout).getVisibility());
        assertEquals(View.GONE, controls.getVisibility());

        // Paging to the image session pauses the audio and pings the stats for that page.
        ((ViewPager) session.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Moving to page 1 pauses the audio; moving back to page 0 resumes it.
        assertFalse(player.getPlayWhenReady());
        assertEquals("Thank a colleague", ((TextView) image.getView().findViewById(R.id.courseSessionTitleTextView)).getText().toString());
        ImageView background = image.getView().findViewById(R.id.backgroundNetworkImageView);
        // Compares the loaded background's colour with the one the stub serves for that file,
        // which shows the right image arrived.
        TestApp.waitFor(() -> TestApp.colour(background) == StubServer.colour("s-60-2-bg.jpg"));
        TestApp.waitFor(() -> has(user.viewedSessions, SIXTY + "/1"));
        ((ViewPager) session.findViewById(R.id.viewPager)).setCurrentItem(0);
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void videoSessionOpensItsVideoWithControls() throws Exception {
        signUp("vic");
        row(detail(DiscoverDetailActivity.PARAM_COURSE_ID, CARE), 0).performClick();
        FragmentActivity session = (FragmentActivity) TestApp.start(TestApp.waitForNextStarted(1000));
        View page = page(session, SessionVideoFragment.class).getView();
        Player player = ((PlayerView) page.findViewById(R.id.exoPlayerView)).getPlayer();
        page.findViewById(R.id.primaryNetworkImageView).performClick();
        // Tapping the preview image opens the video frame and loads the session video.
        assertEquals(View.VISIBLE, page.findViewById(R.id.videoFrameLayout).getVisibility());
        assertEquals(server.url() + "/files/s-care-1.mp4", uri(player));
        // Not playing yet, so the button plays and shows pause.
        page.findViewById(R.id.playImageButton).performClick();
        assertTrue(player.getPlayWhenReady());
        assertEquals(R.drawable.icon_pause, resId(page.findViewById(R.id.playImageButton)));
        page.findViewById(R.id.closeVideoImageView).performClick();
        // Closing hides the video frame again.
        assertEquals(View.GONE, page.findViewById(R.id.videoFrameLayout).getVisibility());
    }

    @Test
    public void detailLeftBeforeItsVideoIsSetUpStaysClosed() throws Exception {
        signUp("dan");
        // The leader's answer arrives after the user has left: the server holds it until then.
        synchronized (server) {
            // Holding the server lock keeps the leader's answer from arriving until this detail
            // screen is already destroyed.
            Robolectric.buildActivity(DiscoverDetailActivity.class, intent(DiscoverDetailActivity.PARAM_LEADER_ID, "leader-1")).setup().pause().stop().destroy();
        }
        // The course's answer is shown, and the user leaves within the 200 ms before its video is set.
        ActivityController<DiscoverDetailActivity> course = Robolectric.buildActivity(DiscoverDetailActivity.class, intent(DiscoverDetailActivity.PARAM_COURSE_ID, CARE)).setup();
        RecyclerView list = course.get().findViewById(R.id.recyclerView);
        // The course's answer has arrived once its list has an adapter; the screen is destroyed
        // right after that.
        TestApp.waitFor(() -> list.getAdapter() != null);
        course.pause().stop().destroy();
        // Neither late answer crashes the app.
        long end = System.currentTimeMillis() + 1000;
        // There is no assertion: the test passes if no exception surfaces while either late answer
        // comes in during this second.
        TestApp.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void videoPageMadeAgainLetsGoOfItsLastPlayer() throws Exception {
        signUp("val");
        row(detail(DiscoverDetailActivity.PARAM_COURSE_ID, CARE), 0).performClick();
        FragmentActivity session = (FragmentActivity) TestApp.start(TestApp.waitForNextStarted(1000));
        Fragment page = page(session, SessionVideoFragment.class);
        page.getView().findViewById(R.id.primaryNetworkImageView).performClick();
        Player first = player(page);
        // The page's view is made again while the fragment stays, as a pager or the back stack does.
        session.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        session.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        // The new view gets a new player, and the old one is left idle.
        assertTrue(player(page) != first);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
    }

    private static Fragment page(FragmentActivity activity, Class<?> type) {
        // Returns the first fragment of the given type; get() throws if none is attached yet.
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    private static Player player(Fragment fragment) throws Exception {
        // getDeclaredField searches only the fragment's own class, so the field must be declared
        // there and not in a superclass.
        Field field = fragment.getClass().getDeclaredField("simpleExoPlayer");
        field.setAccessible(true);
        return (Player) field.get(fragment);
    }

    private StubServer.User signUp(String name) {
        // Returns the server's own User object, so tests can watch its sets change; reads go
        // through has() under the lock.
        TestApp.signUp(server, name, "secret123");
        synchronized (server) {
            return server.users.values().stream().filter(u -> u.username.equals(name)).findFirst().get();
        }
    }

    private boolean has(Set<String> set, String key) {
        // Holds the server lock while reading, like every other read of server data in these
        // tests.
        synchronized (server) {
            return set.contains(key);
        }
    }

    static Intent intent(String param, String id) {
        // The extra's key picks the screen's mode: PARAM_COURSE_ID for a course, PARAM_LEADER_ID
        // for a leader.
        return new Intent(RuntimeEnvironment.getApplication(), DiscoverDetailActivity.class).putExtra(param, id);
    }

    /** The detail screen as the Discover tab starts it, once its data is shown. */
    static Activity detail(String param, String id) throws Exception {
        Activity detail = TestApp.start(intent(param, id));
        RecyclerView list = detail.findViewById(R.id.recyclerView);
        // A course is ready when its list has an adapter, and a leader is ready when its name text
        // is set; either ends the wait.
        TestApp.waitFor(() -> list.getAdapter() != null || !text(detail, R.id.nameTextView).isEmpty());
        return detail;
    }

    static View row(Activity activity, int i) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Lays the list out on every call, so the holder at position i exists; an index beyond the
        // laid-out rows gives null and throws.
        layout(list);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int resId(View image) {
        // Gives the resource the drawable was loaded from, so icons can be compared by resource
        // id.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    static String uri(Player player) {
        // Throws if the player has no current media item yet, which is why callers wait for one
        // first.
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    static void layout(View v) {
        // Measures and lays out at exactly 1080 by 1920, so a RecyclerView inside creates view
        // holders for the rows that fit.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }
}

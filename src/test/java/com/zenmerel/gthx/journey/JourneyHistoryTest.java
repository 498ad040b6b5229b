package com.zenmerel.gthx.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.comments.FeedItemCommentsActivity;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.journey.history.JourneyPrivateToolTipsFragment;
import com.zenmerel.gthx.journey.history.JourneyPublicToolTipsFragment;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.profile.ProfilePublicActivity;
import com.zenmerel.gthx.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JourneyHistoryTest {

    private StubServer server;
    private String ann, ben;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        TestApp.signUp(server, "ann", "secret123");
        TestApp.signUp(server, "ben", "secret123");
        ann = Journeys.id(server, "ann");
        ben = Journeys.id(server, "ben");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String playing(View centre) {
        PlayerView player = centre.findViewById(R.id.exoPlayerView);
        return player.getPlayer().getCurrentMediaItem() == null ? null
                : player.getPlayer().getCurrentMediaItem().playbackProperties.uri.getLastPathSegment();
    }

    @Test
    public void historyPagesThroughItemsShowingEachMedia() throws Exception {
        String audio = Journeys.click(server, "ann", "ben", "audio", "k/1.m4a", "first words", false, 0);
        Journeys.click(server, "ann", "ben", "image", "k/2.jpg", "", false, 1000);
        Journeys.click(server, "ann", "ben", "video", "k/3.mp4", "", false, 2000);
        ActivityController<JourneyHistoryActivity> controller = Robolectric.buildActivity(JourneyHistoryActivity.class, Journeys.history(ann, audio, false)).create().start();
        JourneyHistoryActivity history = controller.get();
        ViewPager pager = history.findViewById(R.id.viewPager);
        // A swipe before the items arrive changes nothing.
        pager.setCurrentItem(2);
        controller.resume().visible();
        View centre = Journeys.centre(history);
        TextView transcript = centre.findViewById(R.id.transcriptCustomEditText);
        TestApp.waitFor(() -> transcript.getText().toString().equals("first words"));
        assertEquals("1.m4a", playing(centre));

        pager.setCurrentItem(2);
        assertEquals(View.GONE, centre.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.imageView).getVisibility());
        pager.setCurrentItem(2);
        assertEquals("3.mp4", playing(centre));
        pager.setCurrentItem(2);
        assertEquals("3.mp4", playing(centre));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        pager.setCurrentItem(0);
        assertEquals("1.m4a", playing(centre));

        // Back past the first item leaves for the creator, addressed to the journey's user.
        pager.setCurrentItem(0);
        assertTrue(history.isFinishing());
        assertEquals(ann, TestApp.waitForNextStarted(500).getStringExtra(CreatorActivity.PARAM_FROM_USER_ID));
    }

    @Test
    public void dateCardAndThanksBackButtons() throws Exception {
        String image = Journeys.click(server, "ann", "ben", "image", "k/2.jpg", "", false, 0);
        JourneyHistoryActivity history = (JourneyHistoryActivity) TestApp.start(Journeys.history(ann, image, false));
        TestApp.waitFor(() -> history.findViewById(R.id.thanksBackLayout).getVisibility() == View.VISIBLE);

        history.findViewById(R.id.fromTextView).performClick();
        Intent profile = TestApp.waitForNextStarted(500);
        assertEquals(ProfilePublicActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getStringExtra("PARAM_USER_ID"));
        history.findViewById(R.id.toTextView).performClick();
        assertEquals(ben, TestApp.waitForNextStarted(500).getStringExtra("PARAM_USER_ID"));

        history.findViewById(R.id.thumbsUpImageButton).performClick();
        TestApp.waitFor(() -> { synchronized (server) { return server.marks.containsKey("appreciate:" + image); } });

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        history.findViewById(R.id.saveImageButton).performClick();
        DownloadManager downloads = (DownloadManager) history.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().endsWith("/k/2.jpg"));

        history.findViewById(R.id.typeYourThanksCustomButtonView).performClick();
        Intent reply = TestApp.waitForNextStarted(500);
        assertEquals(image, ((ModularFeedItem) reply.getSerializableExtra("PARAM_MODULAR_FEED_ITEM")).id);
        history.findViewById(R.id.gifCustomButtonView).performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.fragmentHolder).getVisibility());
        history.findViewById(R.id.overlayView).performClick();
        assertEquals(View.GONE, history.findViewById(R.id.fragmentHolder).getVisibility());
        history.findViewById(R.id.thxBackCreatorImageButton).performClick();
        assertEquals(ann, TestApp.waitForNextStarted(500).getStringExtra(CreatorActivity.PARAM_FROM_USER_ID));
        assertTrue(history.isFinishing());
    }

    private static void choose(JourneyHistoryActivity history, String option) {
        history.findViewById(R.id.journeyMoreButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(option));
    }

    private boolean tour(JourneyHistoryActivity history, Class<?> type) {
        return type.isInstance(history.getSupportFragmentManager().findFragmentById(R.id.toolTipsFragmentHolder));
    }

    @Test
    public void ownAndWorldJourneysOfferTheirButtonsAndTheirToursOnce() throws Exception {
        SharedPreferencesManager.INSTANCE.getEditor().remove("FIRST_RUN_JOURNAL_PUBLIC").remove("FIRST_RUN_JOURNAL_PRIVATE").commit();
        String own = Journeys.click(server, "ben", "ben", "image", "k/1.jpg", "", false, 0);
        for (int i = 0; i < 2; i++) {
            JourneyHistoryActivity history = (JourneyHistoryActivity) TestApp.start(Journeys.history(ben, own, false));
            TestApp.waitFor(() -> history.findViewById(R.id.yourJournalImageButton).getVisibility() == View.VISIBLE);
            assertEquals(i == 0, tour(history, JourneyPrivateToolTipsFragment.class));
            history.findViewById(R.id.yourJournalImageButton).performClick();
            assertEquals(ben, TestApp.waitForNextStarted(500).getStringExtra(CreatorActivity.PARAM_FROM_USER_ID));
        }

        String world = Journeys.click(server, "ann", "ann", "image", "k/2.jpg", "", true, 0);
        for (int i = 0; i < 2; i++) {
            JourneyHistoryActivity history = (JourneyHistoryActivity) TestApp.start(Journeys.history("", world, true));
            TestApp.waitFor(() -> history.findViewById(R.id.commentFrameLayout).getVisibility() == View.VISIBLE);
            assertEquals(i == 0, tour(history, JourneyPublicToolTipsFragment.class));
            history.findViewById(R.id.commentImageButton).performClick();
            assertEquals(world, TestApp.waitForNextStarted(500).getStringExtra(FeedItemCommentsActivity.PARAM_ITEM_ID));
            history.findViewById(R.id.worldJournalImageButton).performClick();
            assertTrue(TestApp.waitForNextStarted(500).getBooleanExtra(CreatorActivity.PARAM_IS_PUBLIC, false));
        }
        synchronized (server) { assertTrue(server.users.get(ben).goals.contains("GOAL_OPEN_PUBLIC_JOURNAL_EVENT")); }

        String sent = Journeys.click(server, "ben", "ann", "image", "k/3.jpg", "", false, 0);
        JourneyHistoryActivity history = (JourneyHistoryActivity) TestApp.start(Journeys.history(ann, sent, false));
        TestApp.waitFor(() -> history.findViewById(R.id.creatorImageButton).getVisibility() == View.VISIBLE);
        history.findViewById(R.id.creatorImageButton).performClick();
        assertEquals(ann, TestApp.waitForNextStarted(500).getStringExtra(CreatorActivity.PARAM_FROM_USER_ID));
    }

    @Test
    public void moreMenuEditsTranscriptDeletesTheLastItemAndMakesPrivate() throws Exception {
        String audio = Journeys.click(server, "ben", "ben", "audio", "k/1.m4a", "old words", false, 0);
        Journeys.click(server, "ben", "ben", "video", "k/2.mp4", "", false, 1000);
        String last = Journeys.click(server, "ben", "ben", "image", "k/3.jpg", "", false, 2000);
        JourneyHistoryActivity history = (JourneyHistoryActivity) TestApp.start(Journeys.history(ben, audio, false));
        View centre = Journeys.centre(history);
        TextView transcript = centre.findViewById(R.id.transcriptCustomEditText);
        TestApp.waitFor(() -> transcript.getText().toString().equals("old words"));

        choose(history, "Edit Transcript");
        assertTrue(transcript.isEnabled());
        transcript.setText("new words");
        centre.findViewById(R.id.updateTranscriptTextView).performClick();
        TestApp.waitFor(() -> !transcript.isEnabled());
        synchronized (server) { assertEquals("new words", server.clicks.get(audio).transcript); }

        ViewPager pager = history.findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        pager.setCurrentItem(2);
        choose(history, "Delete");
        TestApp.waitFor(() -> { synchronized (server) { return !server.clicks.containsKey(last); } });
        assertEquals("2.mp4", playing(centre));

        String world = Journeys.click(server, "ben", "ben", "image", "k/4.jpg", "", true, 0);
        JourneyHistoryActivity publicHistory = (JourneyHistoryActivity) TestApp.start(Journeys.history("", world, true));
        TestApp.waitFor(() -> publicHistory.findViewById(R.id.commentFrameLayout).getVisibility() == View.VISIBLE);
        choose(publicHistory, "Make Private");
        TestApp.waitFor(() -> { synchronized (server) { return !server.clicks.get(world).world; } });
    }
}

/*
 * Robolectric tests of the journey history screen and the screens it opens: text and GIF replies
 * and the comments list. Each test signs up ann and ben on a fresh stub server and seeds clicks
 * with Journeys.click. The history is opened either through open, which waits on a view that this
 * kind of journey shows, or through an ActivityController where the lifecycle itself is under
 * test. Started activities are read back as intents and started by hand when the test goes on
 * inside them. Downloads are carried out by hand: the test fetches the file from the server,
 * writes it, then broadcasts completion.
 */
package com.zenmerel.gthx.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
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
import com.zenmerel.gthx.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class JourneyTest {

    private StubServer server;
    /**
     * Resolved once in setUp so assertions can compare user ids.
     */
    private String ann, ben;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        TestApp.signUp(server, "ann", "secret123");
        TestApp.signUp(server, "ben", "secret123");
        ann = Journeys.id(server, "ann");
        ben = Journeys.id(server, "ben");
        // Saves and GIF shares queue downloads, so the storage permission is granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Ben opens a journey and waits for a view of its first item to show. */
    private JourneyHistoryActivity open(String userId, String clickId, boolean isPublic, int shown) throws Exception {
        // shown picks a view that only this kind of journey shows. thanksBackLayout is for a
        // thanks from another user, yourJournalImageButton for ben's own, commentFrameLayout for a
        // world journey and creatorImageButton for one ben sent.
        JourneyHistoryActivity history = (JourneyHistoryActivity) TestApp.start(Journeys.history(userId, clickId, isPublic));
        TestApp.waitFor(() -> history.findViewById(shown).getVisibility() == View.VISIBLE);
        return history;
    }

    private static String playing(View centre) {
        PlayerView player = centre.findViewById(R.id.exoPlayerView);
        // Gives the last path segment of the loaded media, so k/1.m4a reads as 1.m4a. It is null
        // when nothing is loaded, as on an image item.
        return player.getPlayer().getCurrentMediaItem() == null ? null : player.getPlayer().getCurrentMediaItem().playbackProperties.uri.getLastPathSegment();
    }

    private static String extra(String key) {
        // Waits for the next recorded start and reads one string extra from it.
        return TestApp.waitForNextStarted(500).getStringExtra(key);
    }

    /** The download manager fetches a requested GIF into the app's files. */
    private File downloaded(DownloadManager downloads, int request) throws Exception {
        // Robolectric's download manager only records requests, so the bytes are fetched from the
        // stub server at the request's path and written to its destination.
        DownloadManager.Request download = shadowOf(downloads).getRequest(request);
        File file = new File(shadowOf(download).getDestination().getPath());
        // The destination's folder may not exist yet, and the write would fail without it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new URL(server.url() + shadowOf(download).getUri().getPath()).openStream().readAllBytes());
        // The file is returned so a test can check that it is removed afterwards.
        return file;
    }

    private static FeedItemCommentsActivity comments(String itemId) throws Exception {
        return (FeedItemCommentsActivity) TestApp.start(new Intent(RuntimeEnvironment.getApplication(), FeedItemCommentsActivity.class).putExtra(FeedItemCommentsActivity.PARAM_ITEM_ID, itemId));
    }

    /** The server's replies to a thanks, each checked to be ben's, to the sender, with its upload stored. */
    private long replies(String thanks) {
        synchronized (server) {
            // peek checks each reply before it is counted: it must go from ben to ann and have a
            // non-empty upload stored under its image key.
            return server.clicks.values().stream().filter(c -> thanks.equals(c.inReplyTo)).peek(c -> {
                assertEquals(ben + ">" + ann, c.from + ">" + c.to);
                assertTrue(server.objects.get("example-bucket/" + c.image).length > 0);
            }).count();
        }
    }

    @Test
    public void historyPagesThroughItemsShowingEachMedia() throws Exception {
        // All three clicks go from ann to ben. The audio one is newest (age 0), then the image
        // (1000 ms) and the video (2000 ms), and the history opens on the audio.
        String audio = Journeys.click(server, "ann", "ben", "audio", "k/1.m4a", "first words", false, 0);
        Journeys.click(server, "ann", "ben", "image", "k/2.jpg", "", false, 1000);
        Journeys.click(server, "ann", "ben", "video", "k/3.mp4", "", false, 2000);
        // The activity is created and started but not resumed, so the pager can be swiped before
        // any items load.
        ActivityController<JourneyHistoryActivity> controller = Robolectric.buildActivity(JourneyHistoryActivity.class, Journeys.history(ann, audio, false)).create().start();
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        pager.setCurrentItem(2); // a swipe before the items arrive changes nothing
        JourneyHistoryActivity history = controller.resume().visible().get();
        // The centre page is the pager's fragment at position 1. The same view shows each item as
        // the test steps through them.
        View centre = Journeys.centre(history);
        TextView transcript = centre.findViewById(R.id.transcriptCustomEditText);
        TestApp.waitFor(() -> transcript.getText().toString().equals("first words"));
        // The audio starts playing in the centre player once the transcript has arrived.
        assertEquals("1.m4a", playing(centre));

        // One step forward shows the image: the transcript's scroll view hides and the image view
        // shows.
        pager.setCurrentItem(2);
        assertEquals(View.GONE, centre.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.imageView).getVisibility());
        // Two more forward steps end on the video.
        pager.setCurrentItem(2);
        pager.setCurrentItem(2);
        assertEquals("3.mp4", playing(centre));
        // Two steps back return to the audio.
        pager.setCurrentItem(0);
        pager.setCurrentItem(0);
        assertEquals("1.m4a", playing(centre));
        pager.setCurrentItem(0); // back past the first item leaves for the creator
        assertTrue(history.isFinishing());
        // The creator that opens is addressed from ann, the journey's user.
        assertEquals(ann, extra(CreatorActivity.PARAM_FROM_USER_ID));
    }

    @Test
    public void leavingTheHistoryEndsItsPlayersAndTimers() throws Exception {
        String audio = Journeys.click(server, "ann", "ben", "audio", "k/1.m4a", "words", false, 0);
        // Threads alive before the history starts are ignored, so only threads the history leaves
        // behind count.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<JourneyHistoryActivity> controller = Robolectric.buildActivity(JourneyHistoryActivity.class, Journeys.history(ann, audio, false)).setup();
        // Waiting for playback makes sure the player has started before the teardown.
        TestApp.waitFor(() -> "1.m4a".equals(playing(Journeys.centre(controller.get()))));
        controller.pause().stop().destroy();
        // java.util.Timer threads are named Timer-N by default. The wait passes once no new Timer
        // or ExoPlayer thread remains.
        TestApp.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().matches("Timer-.*|ExoPlayer.*")));
    }

    @Test
    public void dateCardAndThanksBackButtons() throws Exception {
        String image = Journeys.click(server, "ann", "ben", "image", "k/2.jpg", "", false, 0);
        JourneyHistoryActivity history = open(ann, image, false, R.id.thanksBackLayout);
        // The sender and receiver names open profiles: ann's from the sender name, ben's from the
        // receiver name.
        history.findViewById(R.id.fromTextView).performClick();
        assertEquals(ann, extra("PARAM_USER_ID"));
        history.findViewById(R.id.toTextView).performClick();
        assertEquals(ben, extra("PARAM_USER_ID"));

        history.findViewById(R.id.thumbsUpImageButton).performClick();
        // The thumbs-up is recorded at the server as an appreciate mark for ben.
        TestApp.waitFor(() -> Journeys.marked(server, "appreciate:" + image, ben));
        history.findViewById(R.id.saveImageButton).performClick();
        DownloadManager downloads = (DownloadManager) history.getSystemService(Context.DOWNLOAD_SERVICE);
        // Save queues download 0, whose URL ends with the item's bucket key.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().endsWith("/k/2.jpg"));
        history.findViewById(R.id.typeYourThanksCustomButtonView).performClick();
        // The thanks button passes the whole item as a serializable extra, checked here by its id.
        assertEquals(image, ((ModularFeedItem) TestApp.waitForNextStarted(500).getSerializableExtra("PARAM_MODULAR_FEED_ITEM")).id);
        history.findViewById(R.id.thxBackCreatorImageButton).performClick();
        assertEquals(ann, extra(CreatorActivity.PARAM_FROM_USER_ID));
    }

    @Test
    public void ownAndWorldJourneysOfferTheirButtonsAndTheirToursOnce() throws Exception {
        // Both tour flags are removed so each tour shows on its first opening only.
        SharedPreferencesManager.INSTANCE.getEditor().remove("FIRST_RUN_JOURNAL_PUBLIC").remove("FIRST_RUN_JOURNAL_PRIVATE").commit();
        String own = Journeys.click(server, "ben", "ben", "image", "k/1.jpg", "", false, 0);
        String world = Journeys.click(server, "ann", "ann", "image", "k/2.jpg", "", true, 0);
        // In round 0 each history shows its tour; in round 1 the flags are spent and neither does.
        for (int i = 0; i < 2; i++) {
            JourneyHistoryActivity history = open(ben, own, false, R.id.yourJournalImageButton);
            assertEquals(i == 0, history.getSupportFragmentManager().findFragmentById(R.id.toolTipsFragmentHolder) instanceof JourneyPrivateToolTipsFragment);
            // A world journey is opened with an empty user id.
            history = open("", world, true, R.id.commentFrameLayout);
            assertEquals(i == 0, history.getSupportFragmentManager().findFragmentById(R.id.toolTipsFragmentHolder) instanceof JourneyPublicToolTipsFragment);
        }
        JourneyHistoryActivity history = open("", world, true, R.id.commentFrameLayout);
        history.findViewById(R.id.commentImageButton).performClick();
        assertEquals(world, extra(FeedItemCommentsActivity.PARAM_ITEM_ID));
        history.findViewById(R.id.worldJournalImageButton).performClick();
        // The default of false makes the check fail if the extra is missing.
        assertTrue(TestApp.waitForNextStarted(500).getBooleanExtra(CreatorActivity.PARAM_IS_PUBLIC, false));
        open(ben, own, false, R.id.yourJournalImageButton).findViewById(R.id.yourJournalImageButton).performClick();
        assertEquals(ben, extra(CreatorActivity.PARAM_FROM_USER_ID));
        // A click ben sent to ann, opened as ann's journey, shows creatorImageButton, which
        // addresses the creator from ann.
        String sent = Journeys.click(server, "ben", "ann", "image", "k/3.jpg", "", false, 0);
        open(ann, sent, false, R.id.creatorImageButton).findViewById(R.id.creatorImageButton).performClick();
        assertEquals(ann, extra(CreatorActivity.PARAM_FROM_USER_ID));
    }

    @Test
    public void moreMenuEditsTranscriptDeletesTheLastItemAndMakesPrivate() throws Exception {
        // Three items of ben's own journey, newest first: audio, video, image.
        String audio = Journeys.click(server, "ben", "ben", "audio", "k/1.m4a", "old words", false, 0);
        Journeys.click(server, "ben", "ben", "video", "k/2.mp4", "", false, 1000);
        String last = Journeys.click(server, "ben", "ben", "image", "k/3.jpg", "", false, 2000);
        JourneyHistoryActivity history = open(ben, audio, false, R.id.yourJournalImageButton);
        View centre = Journeys.centre(history);
        TextView transcript = centre.findViewById(R.id.transcriptCustomEditText);
        TestApp.waitFor(() -> transcript.getText().toString().equals("old words"));
        // Picking Edit Transcript lets the transcript be edited. Tapping update sends it, and the
        // field is disabled again once saved.
        Journeys.choose(history.findViewById(R.id.socialView), "Edit Transcript");
        transcript.setText("new words");
        centre.findViewById(R.id.updateTranscriptTextView).performClick();
        TestApp.waitFor(() -> !transcript.isEnabled());
        synchronized (server) { assertEquals("new words", server.clicks.get(audio).transcript); }

        ViewPager pager = history.findViewById(R.id.viewPager);
        // Two forward steps reach the last item, the image.
        pager.setCurrentItem(2);
        pager.setCurrentItem(2);
        Journeys.choose(history.findViewById(R.id.socialView), "Delete");
        // Deleting the last item moves back to the video before it, and the click is gone from the
        // server.
        TestApp.waitFor(() -> "2.mp4".equals(playing(centre)));
        synchronized (server) { assertTrue(!server.clicks.containsKey(last)); }

        String world = Journeys.click(server, "ben", "ben", "image", "k/4.jpg", "", true, 0);
        // Make Private clears the click's world flag at the server.
        Journeys.choose(open("", world, true, R.id.commentFrameLayout).findViewById(R.id.socialView), "Make Private");
        TestApp.waitFor(() -> { synchronized (server) { return !server.clicks.get(world).world; } });
    }

    @Test
    public void textReplyIsRenderedUploadedAndSentToTheSender() throws Exception {
        String thanks = Journeys.click(server, "ann", "ben", "image", "k/1.jpg", "", false, 0);
        open(ann, thanks, false, R.id.thanksBackLayout).findViewById(R.id.typeYourThanksCustomButtonView).performClick();
        JourneyReplyTextActivity reply = (JourneyReplyTextActivity) TestApp.start(TestApp.waitForNextStarted(500));
        // The header is awaited so the reply is not sent before it knows its recipient.
        TestApp.waitFor(() -> ((TextView) reply.findViewById(R.id.toTextView)).getText().toString().equals("To ann Tester"));
        ((EditText) reply.findViewById(R.id.customEditText)).setText("Thank you too");
        reply.findViewById(R.id.shareImageButton).performClick();
        // The reply activity finishes once it has sent, and the sender then holds exactly one
        // reply.
        TestApp.waitFor(reply::isFinishing);
        assertEquals(1, replies(thanks));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tiles' pictures are read
    public void gifPickerPagesAndSearchesThenTheGifIsSavedAndSentOnce() throws Exception {
        String thanks = Journeys.click(server, "ann", "ben", "image", "k/1.jpg", "", false, 0);
        JourneyHistoryActivity history = open(ann, thanks, false, R.id.thanksBackLayout);
        history.findViewById(R.id.gifCustomButtonView).performClick();
        // The GIF button shows the picker in fragmentHolder.
        assertEquals(View.VISIBLE, history.findViewById(R.id.fragmentHolder).getVisibility());
        RecyclerView gifs = history.findViewById(R.id.fragmentHolder).findViewById(R.id.recyclerView);
        // The first page holds 10 GIFs.
        TestApp.waitFor(() -> gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 10);
        ImageView tile = Journeys.row(gifs, 0).findViewById(R.id.gifImageView);
        // The tile's colour must match the stub's colour for that GIF, which shows the picture was
        // really decoded.
        TestApp.waitFor(() -> TestApp.colour(tile) == StubServer.colour("gif-thank-you.gif"));
        // Scrolling to the last row loads a next page, which brings the total to 12.
        Journeys.row(gifs, 9);
        TestApp.waitFor(() -> gifs.getAdapter().getItemCount() == 12);
        // Scrolling to the new end and idling 1.5 s adds no further page.
        Journeys.row(gifs, 11);
        Journeys.idle(1500);
        assertEquals(12, gifs.getAdapter().getItemCount());
        EditText search = history.findViewById(R.id.editTextView);
        search.setText("lo"); // typed on while "lo" is asked for
        search.setText("love");
        // The list must settle on the two results for love, not the answer to the earlier lo
        // query.
        TestApp.waitFor(() -> gifs.getAdapter().getItemCount() == 2);

        Journeys.row(gifs, 0).findViewById(R.id.gifImageView).performClick();
        JourneyReplyGifActivity reply = (JourneyReplyGifActivity) TestApp.start(TestApp.waitForNextStarted(500));
        TestApp.waitFor(() -> ((TextView) reply.findViewById(R.id.toTextView)).getText().toString().equals("To ann Tester"));
        DownloadManager downloads = (DownloadManager) reply.getSystemService(Context.DOWNLOAD_SERVICE);
        reply.findViewById(R.id.saveImageButton).performClick();
        // Save queues download 0 into a path under Pictures.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().contains("Pictures"));
        reply.findViewById(R.id.shareImageButton).performClick();
        // Share queues download 1. The file is written here, and the completion broadcast lets the
        // reply send.
        downloaded(downloads, 1);
        reply.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestApp.waitFor(reply::isFinishing);
        // Idling after the reply finishes checks that it was sent once, not twice.
        Journeys.idle(1500);
        assertEquals(1, replies(thanks));
    }

    @Test
    public void repliesThatCannotBeSentGiveTheirButtonsBackAndLeaveNoFile() throws Exception {
        String thanks = Journeys.click(server, "ann", "ben", "image", "k/1.jpg", "", false, 0);
        JourneyHistoryActivity history = open(ann, thanks, false, R.id.thanksBackLayout);
        history.findViewById(R.id.gifCustomButtonView).performClick();
        RecyclerView gifs = history.findViewById(R.id.fragmentHolder).findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 10);
        Journeys.row(gifs, 0).findViewById(R.id.gifImageView).performClick();
        JourneyReplyGifActivity gif = (JourneyReplyGifActivity) TestApp.start(TestApp.waitForNextStarted(500));
        gif.findViewById(R.id.shareImageButton).performClick();
        // The GIF's file is written, but its completion is only broadcast after the server has
        // stopped.
        File file = downloaded((DownloadManager) gif.getSystemService(Context.DOWNLOAD_SERVICE), 0);
        history.findViewById(R.id.typeYourThanksCustomButtonView).performClick();
        JourneyReplyTextActivity text = (JourneyReplyTextActivity) TestApp.start(TestApp.waitForNextStarted(500));
        View share = text.findViewById(R.id.shareImageButton);
        share.performClick();
        Thread.sleep(1000); // the upload's key arrives, and the network drops before the upload
        // With the server gone, both replies fail.
        server.stop();
        for (int i = 0; i < 2; i++) { // the upload fails; tried again, no key can be had
            if (i == 1) share.performClick();
            // After each failure the share button comes back, the progress bar hides and the app's
            // gThx folder is left empty.
            TestApp.waitFor(() -> share.getVisibility() == View.VISIBLE && text.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            assertEquals(0, text.getDir("gThx", Context.MODE_PRIVATE).list().length);
        }
        // The GIF upload now fails as well. Share and save come back, and the downloaded file is
        // deleted.
        gif.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestApp.waitFor(() -> gif.findViewById(R.id.shareLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, gif.findViewById(R.id.saveLayout).getVisibility());
        assertTrue(!file.exists());
    }

    @Test
    public void commentsAreListedPostedRepliedToAndTheirRepliesShownAndHidden() throws Exception {
        String world = Journeys.click(server, "ann", "ann", "image", "k/1.jpg", "", true, 0);
        StubServer.Comment first = new StubServer.Comment();
        // ann's existing comment c1, with time 1 so it sorts as oldest.
        first.id = "c1"; first.objectId = world; first.userId = ann; first.text = "lovely"; first.time = 1;
        synchronized (server) { server.comments.put(first.id, first); }
        // The world history shows one new comment before the list is opened.
        assertEquals("1", ((TextView) open("", world, true, R.id.commentFrameLayout).findViewById(R.id.commentCountTextView)).getText().toString());
        FeedItemCommentsActivity comments = comments(world);
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        EditText box = comments.findViewById(R.id.commentEditText);
        comments.findViewById(R.id.postTextView).performClick(); // empty: not posted
        box.setText("so true");
        comments.findViewById(R.id.postTextView).performClick();
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The new comment is row 0, so the list puts newest first and c1 moves to row 1.
        assertEquals("so true", ((TextView) Journeys.row(list, 0).findViewById(R.id.commentTextView)).getText().toString());

        // Reply targets c1, so the next post becomes its reply.
        Journeys.row(list, 1).findViewById(R.id.replyTextView).performClick();
        box.setText("agreed");
        comments.findViewById(R.id.postTextView).performClick();
        // A one-slot array lets the wait's lambda hand back the label. The label is fetched again
        // on each poll since the row may be rebound.
        TextView[] view = new TextView[1];
        // After posting, the replies are shown. Each tap then toggles them: hide, then show again.
        for (String shown : new String[]{"HIDE REPLIES", "VIEW 1 REPLY", "HIDE REPLIES"}) {
            if (view[0] != null) view[0].performClick();
            TestApp.waitFor(() -> (view[0] = Journeys.row(list, 1).findViewById(R.id.viewReply)).getText().toString().equals(shown));
        }
        RecyclerView replies = Journeys.row(list, 1).findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getItemCount() == 1);
        synchronized (server) { assertEquals(3, server.comments.size()); }
        // Three comments in all, and only the new reply has c1 as its parent.
        assertEquals(1, server.comments.values().stream().filter(c -> "c1".equals(c.parentId)).count());

        Journeys.row(list, 1).findViewById(R.id.userImageView).performClick();
        // Tapping a commenter's picture opens that user's profile.
        assertEquals(ann, extra("PARAM_USER_ID"));
        // Listed once, ann's comment is no longer new; ben's own never are.
        assertEquals(View.GONE, open("", world, true, R.id.commentFrameLayout).findViewById(R.id.commentCountTextView).getVisibility());
    }

    @Test
    public void aCommentPostedWhenTheListCouldNotLoadIsListed() throws Exception {
        String world = Journeys.click(server, "ann", "ann", "image", "k/1.jpg", "", true, 0);
        StubServer.Click click;
        synchronized (server) { click = server.clicks.remove(world); } // not there yet: the list fails
        FeedItemCommentsActivity comments = comments(world);
        // The comments list is given time to fail its first load while the click is missing.
        Journeys.idle(1000);
        synchronized (server) { server.clicks.put(world, click); }
        ((EditText) comments.findViewById(R.id.commentEditText)).setText("first");
        comments.findViewById(R.id.postTextView).performClick();
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        // Once the click is back, a post lists the new comment even though the first load failed.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }
}

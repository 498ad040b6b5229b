package com.zenmerel.gthx.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class JourneyReplyTest {

    private StubServer server;
    private String ann, ben, thanks;
    private JourneyHistoryActivity history;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.signUp(server, "ann", "secret123");
        TestApp.signUp(server, "ben", "secret123");
        ann = Journeys.id(server, "ann");
        ben = Journeys.id(server, "ben");
        thanks = Journeys.click(server, "ann", "ben", "image", "k/1.jpg", "", false, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        history = (JourneyHistoryActivity) TestApp.start(Journeys.history(ann, thanks, false));
        TestApp.waitFor(() -> history.findViewById(R.id.thanksBackLayout).getVisibility() == android.view.View.VISIBLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The replies to ann's thanks the server holds, each checked to be ben's, to ann, with its upload stored. */
    private List<StubServer.Click> replies() {
        synchronized (server) {
            List<StubServer.Click> l = server.clicks.values().stream().filter(c -> thanks.equals(c.inReplyTo)).collect(Collectors.toList());
            for (StubServer.Click c : l) {
                assertEquals(ben, c.from);
                assertEquals(ann, c.to);
                assertTrue(server.objects.get("example-bucket/" + c.image).length > 0);
            }
            return l;
        }
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        TestApp.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void textReplyIsRenderedUploadedAndSentToTheSender() throws Exception {
        history.findViewById(R.id.typeYourThanksCustomButtonView).performClick();
        JourneyReplyTextActivity reply = (JourneyReplyTextActivity) TestApp.start(TestApp.waitForNextStarted(500));
        ((EditText) reply.findViewById(R.id.customEditText)).setText("Thank you too");
        reply.findViewById(R.id.shareImageButton).performClick();
        TestApp.waitFor(() -> reply.isFinishing());
        assertEquals(1, replies().size());
    }

    @Test
    public void gifPickerPagesAndSearchesThenTheGifIsSavedAndSentOnce() throws Exception {
        history.findViewById(R.id.gifCustomButtonView).performClick();
        RecyclerView gifs = history.findViewById(R.id.fragmentHolder).findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 10);
        Journeys.row(gifs, 9);
        TestApp.waitFor(() -> gifs.getAdapter().getItemCount() == 12);
        Journeys.row(gifs, 11);
        idle(1500);
        assertEquals(12, gifs.getAdapter().getItemCount());
        ((EditText) history.findViewById(R.id.editTextView)).setText("love");
        TestApp.waitFor(() -> gifs.getAdapter().getItemCount() == 2);

        Journeys.row(gifs, 0).findViewById(R.id.gifImageView).performClick();
        JourneyReplyGifActivity reply = (JourneyReplyGifActivity) TestApp.start(TestApp.waitForNextStarted(500));
        DownloadManager downloads = (DownloadManager) reply.getSystemService(Context.DOWNLOAD_SERVICE);
        reply.findViewById(R.id.saveImageButton).performClick();
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().contains("Pictures"));
        reply.findViewById(R.id.shareImageButton).performClick();
        // The download manager fetches the GIF into the app's files, then announces it.
        DownloadManager.Request download = shadowOf(downloads).getRequest(1);
        File file = new File(shadowOf(download).getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new URL(server.url() + shadowOf(download).getUri().getPath()).openStream().readAllBytes());
        reply.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestApp.waitFor(() -> reply.isFinishing());
        idle(1500);
        assertEquals(1, replies().size());
    }
}

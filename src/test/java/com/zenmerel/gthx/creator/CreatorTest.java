/*
 * Drives the creator flow end to end under Robolectric against a local HTTP server that is started
 * fresh for every test. Each test opens CreatorActivity through TestApp, clicks or touches views
 * by id, and moves the main looper forward with idle. It then checks fragments, visibility,
 * requested permissions, toasts and the uploads and clicks the server recorded. Permission answers
 * are delivered by calling onRequestPermissionsResult by hand with the request codes the screens
 * use (2000 camera, 1337 location or contacts, 1338 storage). Album picks come in through
 * ShadowActivity.receiveResult, and started activities are drained from the application's shadow
 * queue. The helpers at the bottom share only the app and server fields set in setUp.
 */
package com.zenmerel.gthx.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.style.ForegroundColorSpan;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmerel.gthx.R;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.S3Presigned;
import com.zenmerel.gthx.network.VolleySingleton;
import com.zenmerel.gthx.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Native graphics mode applies to every test unless a test overrides it, as the two image tests do
 * with LEGACY.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatorTest {

    /**
     * Every read of this server's users, objects or clicks maps is wrapped in synchronized
     * (server), because Volley answers arrive on other threads while the test thread inspects
     * them.
     */
    private StubServer server;
    /**
     * The Robolectric application, used for system services, the content resolver shadow and its
     * started-activity queue.
     */
    private Application app;

    @Before
    public void setUp() {
        // A new server per test means users, stored objects and clicks start empty, so counts such
        // as clicks.size() == 1 only see the current test's work.
        server = TestApp.startServer();
        app = RuntimeEnvironment.getApplication();
        // Signing up "cara" here gives every test an existing account; tests that sign up "dan"
        // afterwards rely on that later sign-up being the sender while cara stays findable as a
        // recipient.
        TestApp.signUp(server, "cara", "secret123");
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp can start a server of its own.
        server.stop();
    }

    @Test
    public void modesSwitchByTapAndSwipe() throws Exception {
        // With no image path the creator opens on the photo page, so the held fragment is the
        // image/video one.
        CreatorActivity a = open(null);
        assertTrue(current(a) instanceof CreatorImageVideoFragment);
        label(a, "WRITE").performClick();
        // 400 ms of looper time lets the pager scroll and the fragment swap settle before
        // current() is read.
        idle(400);
        assertTrue(current(a) instanceof CreatorTextFragment);
        // The chosen mode's label is expected at full opacity, which is how the selected tab is
        // marked.
        assertEquals(1f, label(a, "WRITE").getAlpha(), 0f);
        // Pager position 1 is the voice mode; position 3 below reuses the image/video fragment,
        // where only the record view marks it as video.
        mode(a, 1);
        assertTrue(current(a) instanceof CreatorAudioFragment);
        mode(a, 3);
        assertEquals(View.VISIBLE, current(a).getView().findViewById(R.id.recordView).getVisibility());
    }

    @Test
    public void writeCyclesBackgroundTypesThanksAndGoesToShare() throws Exception {
        CreatorActivity a = open(null);
        label(a, "WRITE").performClick();
        idle(400);
        // After switching to WRITE the fragment holder has the text fragment, whose views the rest
        // of the test works on.
        CreatorTextFragment f = (CreatorTextFragment) current(a);
        ImageView bg = f.getView().findViewById(R.id.backgroundImageView);
        Object before = bg.getDrawable();
        // Tapping the colour button is expected to put a different drawable object on the
        // background, checked by identity.
        f.getView().findViewById(R.id.backgroundColorImageView).performClick();
        assertTrue(before != bg.getDrawable());
        View next = f.getView().findViewById(R.id.nextButton);
        // Next stays disabled until the prompt holds typed text.
        assertFalse(next.isEnabled());
        // The prompt is looked up by the plain id 1 inside the text fragment's container, the same
        // lookup write() uses.
        TextView prompt = f.getContainerLayout().findViewById(1);
        // A touch down and up on the prompt, not performClick, opens the full-screen text editor.
        tap(prompt);
        View editor = a.findViewById(R.id.creatorTextEditView);
        assertEquals(View.VISIBLE, editor.getVisibility());
        ((EditText) editor.findViewById(R.id.tapToTypeCustomEditText)).setText("my sister");
        // Clicking the editor's container commits the typed text back onto the prompt and closes
        // the editor.
        editor.findViewById(R.id.containerLayout).performClick();
        assertEquals("my sister", prompt.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        idle(100);
        // Next moves to the share stage: the share view shows and the bottom mode bar hides.
        assertEquals(View.VISIBLE, a.findViewById(R.id.creatorShareView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bottomLinearLayout).getVisibility());
        // Discard goes back to the modes; back then leaves.
        a.findViewById(R.id.backImageButton).performClick();
        // The back button raises a discard dialog; its positive button discards and returns to the
        // mode pager.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(400);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottomLinearLayout).getVisibility());
        // A second back press with nothing to discard finishes the activity.
        a.findViewById(R.id.backImageButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the host's camera hands over an empty JPEG, which only the legacy decoder takes
    public void photoAsksForCameraThenTakesPicture() throws Exception {
        CreatorActivity a = open(null);
        // Opening the photo mode requests the camera permission at once.
        assertEquals(Manifest.permission.CAMERA, asked(a));
        // A denial under request code 2000 must leave the fragment without a picture.
        a.onRequestPermissionsResult(2000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(400);
        CreatorImageVideoFragment f = (CreatorImageVideoFragment) current(a);
        assertFalse(f.isPictureTaken());

        // Granting under the same code 2000 arms the shutter; the arc ring click then takes the
        // picture and shows the share view.
        grant(a, 2000, Manifest.permission.CAMERA);
        idle(400);
        current(a).getView().findViewById(R.id.arcRingView).performClick();
        idle(100);
        assertTrue(f.isPictureTaken());
        assertEquals(View.VISIBLE, a.findViewById(R.id.creatorShareView).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void openedWithAnImageShowsItAndDiscardCloses() throws Exception {
        // A real 20x20 PNG is written into the cache directory so the creator can be opened on an
        // existing image path.
        File image = new File(app.getCacheDir(), "candle.png");
        android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(image));
        CreatorActivity a = open(image.getAbsolutePath());
        CreatorImageVideoFragment f = (CreatorImageVideoFragment) current(a);
        // Opening with an image counts as a picture already taken and goes straight to the share
        // stage.
        assertTrue(f.isPictureTaken());
        assertNotNull(((ImageView) f.getView().findViewById(R.id.backgroundImageView)).getDrawable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.creatorShareView).getVisibility());
        a.findViewById(R.id.backImageButton).performClick();
        // Confirming discard on a screen opened with an image finishes the activity rather than
        // returning to the modes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void overlaysTextStickerPlaceAndBin() throws Exception {
        CreatorActivity a = writeShareStage("rain");
        FrameLayout box = ((CreatorTextFragment) current(a)).getContainerLayout();
        // Overlays are appended after the existing children, so the text lands at index views, the
        // sticker at views + 1 and the place at views + 2.
        int views = box.getChildCount();
        View share = a.findViewById(R.id.creatorShareView);
        View editor = a.findViewById(R.id.creatorTextEditView);

        // Text: an empty text adds nothing; a typed one, centred, is placed; tapping it edits it.
        share.findViewById(R.id.addTextCustomTextView).performClick();
        // Done with an empty field must add no child, which the count check right after proves.
        editor.findViewById(R.id.doneTextView).performClick();
        assertEquals(views, box.getChildCount());
        share.findViewById(R.id.addTextCustomTextView).performClick();
        ((EditText) editor.findViewById(R.id.tapToTypeCustomEditText)).setText("thank you");
        // Highlight gives the placed text a coloured background (non-zero colour), and alignment,
        // clicked once, is expected to switch it to centred.
        editor.findViewById(R.id.highlightTextView).performClick();
        editor.findViewById(R.id.alignmentTextView).performClick();
        editor.findViewById(R.id.doneTextView).performClick();
        TextView placed = (TextView) box.getChildAt(views);
        assertTrue(((ColorDrawable) placed.getBackground()).getColor() != 0);
        assertEquals(Gravity.CENTER, placed.getGravity());
        // Tapping a placed text reopens the editor on it; done then rewrites that same view
        // instead of adding a new one.
        tap(placed);
        ((EditText) editor.findViewById(R.id.tapToTypeCustomEditText)).setText("thanks!");
        editor.findViewById(R.id.doneTextView).performClick();
        assertEquals("thanks!", placed.getText().toString());

        // Sticker from the server's stickers, showing the server's picture.
        share.findViewById(R.id.addStickerImageButton).performClick();
        RecyclerView stickers = a.findViewById(R.id.creatorStickerPickerView).findViewById(R.id.recyclerView);
        // The sticker list fills from the server on a background thread, so the test waits for
        // items, then idles so the RecyclerView lays out a child to click.
        TestApp.waitFor(() -> stickers.getAdapter().getItemCount() > 0);
        idle(100);
        stickers.getChildAt(0).findViewById(R.id.imageView).performClick();
        ImageView sticker = (ImageView) box.getChildAt(views + 1);
        // The sticker's image also loads over the network; the wait ends when its sampled colour
        // equals the colour the server gives that file.
        TestApp.waitFor(() -> TestApp.colour(sticker) == StubServer.colour("sticker-heart.png"));

        // Place: asked for location first, then nearby places for the fix, then typed text.
        View picker = a.findViewById(R.id.creatorLocationPickerView);
        share.findViewById(R.id.addLocationImageButton).performClick();
        // Opening the place picker must first request fine location, answered under code 1337.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked(a));
        grant(a, 1337, Manifest.permission.ACCESS_FINE_LOCATION);
        fix();
        RecyclerView places = picker.findViewById(R.id.recyclerView);
        // With a GPS location reported, the nearby search is expected to list two places; typing
        // "bakery" narrows the list to one.
        TestApp.waitFor(() -> places.getAdapter().getItemCount() == 2);
        ((EditText) picker.findViewById(R.id.searchEditText)).setText("bakery");
        TestApp.waitFor(() -> places.getAdapter().getItemCount() == 1);
        idle(100);
        places.getChildAt(0).performClick();
        CreatorLocationView place = (CreatorLocationView) box.getChildAt(views + 2);
        assertEquals("Harbor Bakery", ((TextView) place.findViewById(R.id.titleCustomTextView)).getText().toString());

        // Dropped on the bin, the place goes.
        View bin = share.findViewById(R.id.deleteImageView);
        // The drag goes down at (1,1) and moves to (60,60); the idle lets the move show the bin
        // before its screen position is read.
        touch(place, MotionEvent.ACTION_DOWN, 1, 1);
        touch(place, MotionEvent.ACTION_MOVE, 60, 60);
        idle(100);
        int[] at = new int[2];
        bin.getLocationOnScreen(at);
        // Releasing two pixels inside the bin's on-screen corner drops the place, leaving text and
        // sticker (views + 2 children) and hiding the bin again.
        touch(place, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2);
        assertEquals(views + 2, box.getChildCount());
        assertEquals(View.GONE, bin.getVisibility());
    }

    /** The GPS reports a fix, near the stand-in's seed places. */
    private void fix() {
        // simulateLocation on the shadow LocationManager hands this location to any listener the
        // picker registered for GPS updates.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7129);
        here.setLongitude(-74.0058);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    @Test
    public void editorIsATextFieldAndColoursASelectionMadeBackwards() throws Exception {
        CreatorActivity a = writeShareStage("rain");
        a.findViewById(R.id.addTextCustomTextView).performClick();
        EditText field = a.findViewById(R.id.tapToTypeCustomEditText);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so flags such as multi-line or
        // no-suggestions do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        field.setText("thank you");
        // Selection start 5 and end 0 is a reversed selection; the colour span must still cover 0
        // to 5, so the code has to order the two ends.
        field.setSelection(5, 0); // dragged from after "thank" back to the start
        RecyclerView colours = a.findViewById(R.id.createColorPickerView).findViewById(R.id.recyclerView);
        colours.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        colours.layout(0, 0, 1000, 150); // laid out by hand: the open editor relays itself out on every frame
        // The first colour circle is clicked; exactly one ForegroundColorSpan is expected over the
        // selected range.
        colours.getChildAt(0).findViewById(R.id.circleView).performClick();
        ForegroundColorSpan[] spans = field.getText().getSpans(0, 9, ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, field.getText().getSpanStart(spans[0]));
        assertEquals(5, field.getText().getSpanEnd(spans[0]));
    }

    @Test
    public void placePickerListensOnceAndDropsTheAnswerToAClearedSearch() throws Exception {
        List<String> asked = new ArrayList<>(), answered = new ArrayList<>();
        // Records the URL of every request queued and finished on the shared Volley queue, so the
        // test can count nearby searches and spot the autocomplete answer.
        RequestQueue.RequestEventListener log = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) asked.add(request.getUrl());
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.add(request.getUrl());
        };
        VolleySingleton.getInstance(app).getRequestQueue().addRequestEventListener(log);
        // Location is granted up front, so opening the picker queries straight away without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CreatorActivity a = writeShareStage("rain");
        View picker = a.findViewById(R.id.creatorLocationPickerView);
        a.findViewById(R.id.addLocationImageButton).performClick();
        picker.findViewById(R.id.locationImageButton).performClick(); // asks for the place again
        fix();
        RecyclerView places = picker.findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> places.getAdapter().getItemCount() == 2);
        // Two triggers (opening the picker, then the location button) plus the location update
        // must produce exactly one nearby search request.
        assertEquals(1, asked.stream().filter(u -> u.contains("nearbysearch")).count());

        EditText search = picker.findViewById(R.id.searchEditText);
        search.setText("bakery");
        search.setText(""); // cleared before the answer for "bakery" comes
        // Waiting for the autocomplete request to finish makes sure the late answer for "bakery"
        // reached the picker before the list is checked.
        TestApp.waitFor(() -> answered.stream().anyMatch(u -> u.contains("autocomplete")));
        assertEquals(2, places.getAdapter().getItemCount()); // still the places around
        // The queue belongs to a singleton, so the listener is removed to stop it recording
        // requests from later tests.
        VolleySingleton.getInstance(app).getRequestQueue().removeRequestEventListener(log);
    }

    @Test
    public void photoFromAlbumIsUploadedThenSentToAnAppUserOnce() throws Exception {
        TestApp.signUp(server, "dan", "secret123"); // dan sends, cara receives
        CreatorActivity a = open(null);
        // The album button starts a chooser for a result; chooser(a) finds that intent so the pick
        // can be answered.
        current(a).getView().findViewById(R.id.albumButton).performClick();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The content resolver shadow serves these 40x30 JPEG bytes for the picked URI, so the
        // creator reads real image data.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(a).receiveResult(chooser(a), Activity.RESULT_OK, new Intent().setData(photo));
        idle(100);
        assertTrue(((CreatorImageVideoFragment) current(a)).isPictureTaken());

        // Send asks for storage first and uploads nothing until it is granted.
        a.findViewById(R.id.sendImageButton).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked(a));
        // Storage is granted under code 1338; only then does the upload run and the recipient
        // screen start with the image key.
        grant(a, 1338, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent next = nextStarted(i -> i.getComponent() != null && i.getComponent().getClassName().equals(CreatorRecipientActivity.class.getName()));
        String key = next.getStringExtra(CreatorRecipientActivity.PARAM_IMAGE_KEY);
        synchronized (server) {
            // The uploaded object is stored under "example-bucket/" plus that key and must hold
            // bytes.
            assertTrue(server.objects.get("example-bucket/" + key).length > 0);
        }

        Activity r = TestApp.start(next);
        // Cara's last name is changed on the server to one with a non-ASCII letter, so the search
        // only matches if "müller" survives the trip in the URL.
        synchronized (server) { server.users.values().stream().filter(u -> u.username.equals("cara")).findFirst().get().lastName = "Müller"; }
        ((EditText) r.findViewById(R.id.searchEditText)).setText("müller"); // sent URL-encoded
        RecyclerView list = r.findViewById(R.id.recyclerView);
        // The list is expected to show two entries; the one at index 1 is clicked as the
        // recipient.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        idle(100);
        list.getChildAt(1).findViewById(R.id.recipientLinearLayout).performClick();
        r.findViewById(R.id.sendButton).performClick();
        // Send is tapped twice on purpose; the server must still record exactly one click.
        r.findViewById(R.id.sendButton).performClick();
        TestApp.waitFor(r::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        synchronized (server) {
            assertEquals(1, server.clicks.size());
            StubServer.Click c = server.clicks.values().iterator().next();
            assertEquals(key, c.image);
            // The one click carries the uploaded image key and goes to cara's user id.
            assertEquals("cara", server.users.get(c.to).username);
        }
    }

    @Test
    public void anUploadThatFailsTakesTheOverlayDownAndSaysSo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreatorActivity a = writeShareStage("rain");
        a.findViewById(R.id.sendImageButton).performClick();
        // The key is given; then the network drops before the picture is uploaded.
        for (long end = System.currentTimeMillis() + 15000; !keyGiven(); Thread.sleep(10)) {
            assertTrue("no key given", System.currentTimeMillis() < end);
        }
        // The test relies on the app reading gthx.server for each request, so requests sent after
        // this go to a port nothing listens on.
        System.setProperty("gthx.server", "http://127.0.0.1:" + closedPort());
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        // On failure the uploading overlay hides, a toast tells the user, and the creator stays
        // open for another try.
        assertEquals(View.GONE, a.findViewById(R.id.uploadingLayout).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void videoRecordsAClipWithTheCameraThenShares() throws Exception {
        // Camera and microphone are granted up front, so the first ring click starts recording
        // without a request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CreatorActivity a = open(null);
        mode(a, 3);
        idle(400);
        CreatorImageVideoFragment f = (CreatorImageVideoFragment) current(a);
        View ring = f.getView().findViewById(R.id.arcRingView);
        ring.performClick();
        idle(100);
        // While recording, a camera file exists and the send controls stay hidden; the second
        // click stops it with a positive length and shows them.
        assertNotNull(f.getCameraFile()); // recording into it
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.sendLayout).getVisibility());
        ring.performClick();
        idle(100);
        assertTrue(f.getVideoLength() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sendLayout).getVisibility());
    }

    @Test
    public void videoFromAlbumGetsTheOverlayThroughFfmpegAndIsUploaded() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        // Needs an ffmpeg binary on the host PATH; it writes a one-second 160x120 test clip, and a
        // non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1",
                "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreatorActivity a = open(null);
        mode(a, 3);
        current(a).getView().findViewById(R.id.albumButton).performClick();
        Uri video = Uri.parse("content://media/external/video/media/9");
        // The clip's bytes are served for the picked video URI, just as the JPEG is in the photo
        // test.
        shadowOf(app.getContentResolver()).registerInputStream(video, new FileInputStream(clip));
        shadowOf(a).receiveResult(chooser(a), Activity.RESULT_OK, new Intent().setData(video));
        idle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sendLayout).getVisibility());
        a.findViewById(R.id.sendImageButton).performClick();
        // The recipient intent carries the video key under PARAM_VIDEO_KEY, which names the
        // uploaded object.
        Intent next = nextStarted(i -> i.getComponent() != null && i.getComponent().getClassName().equals(CreatorRecipientActivity.class.getName()));
        byte[] mp4;
        synchronized (server) {
            mp4 = server.objects.get("example-bucket/" + next.getStringExtra(CreatorRecipientActivity.PARAM_VIDEO_KEY));
        }
        // In an MP4 the first box type sits at bytes 4 to 7, so "ftyp" there shows that a real MP4
        // was uploaded.
        assertEquals("ftyp", new String(mp4, 4, 4, "US-ASCII"));
    }

    @Test
    public void voiceRecordsMutesAndPostsToTheJournalOnceAfterBothUploads() throws Exception {
        // Passing the current user's own id as PARAM_FROM_USER_ID makes this a post to the user's
        // own journal rather than a send to a recipient.
        String me = ProfileManager.INSTANCE.getCurrentUser().userId;
        CreatorActivity a = (CreatorActivity) TestApp.start(new Intent(app, CreatorActivity.class).putExtra(CreatorActivity.PARAM_FROM_USER_ID, me));
        idle(400);
        mode(a, 1);
        CreatorAudioFragment f = (CreatorAudioFragment) current(a);
        View ring = f.getView().findViewById(R.id.arcRingView);
        ring.performClick(); // asks for the microphone, records nothing
        idle(100);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked(a));
        // Without the microphone permission no audio file is created.
        assertNull(f.getAudioFile());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ring.performClick();
        idle(200);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.recordingLayout).getVisibility());
        // 4096 zero bytes are written into the recording file, giving the upload a known length to
        // check on the server.
        Files.write(f.getAudioFile().toPath(), new byte[4096]); // what the microphone recorded
        ring.performClick();
        idle(100);
        ImageView sound = a.findViewById(R.id.soundToggleImageButton);
        assertEquals(View.VISIBLE, a.findViewById(R.id.audioLayout).getVisibility());
        sound.performClick();
        // The mute toggle is checked by the resource its drawable was created from.
        assertEquals(R.drawable.icon_sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.sendImageButton).performClick();
        // Send asks for storage; granting under 1338 starts both uploads, and the creator finishes
        // after posting.
        grant(a, 1338, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestApp.waitFor(a::isFinishing);
        // 40 rounds of 50 ms give two seconds of looper time in which a duplicate post would show
        // up.
        for (int i = 0; i < 40; i++) idle(50); // room for a second post
        synchronized (server) {
            assertEquals(1, server.clicks.size());
            // Exactly one click and one .m4a object are expected, and the click refers to the
            // stored image and the 4096-byte audio.
            assertEquals(1, server.objects.keySet().stream().filter(k -> k.endsWith(".m4a")).count());
            StubServer.Click c = server.clicks.values().iterator().next();
            assertTrue(server.objects.containsKey("example-bucket/" + c.image));
            assertEquals(4096, server.objects.get("example-bucket/" + c.audio).length);
        }
    }

    @Test
    public void aSendThatFailsCanBeTappedAgain() throws Exception {
        TestApp.signUp(server, "dan", "secret123"); // dan sends, cara receives
        // The recipient screen is opened straight on a presigned image key, skipping the creator.
        Activity r = recipientScreen();
        ((EditText) r.findViewById(R.id.searchEditText)).setText("cara");
        RecyclerView list = r.findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        idle(100);
        list.getChildAt(1).findViewById(R.id.recipientLinearLayout).performClick();
        System.setProperty("gthx.server", "http://127.0.0.1:" + closedPort()); // the network drops
        r.findViewById(R.id.sendButton).performClick();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The first send fails against the closed port and shows a toast; with the real server URL
        // back, the same send button must work again.
        System.setProperty("gthx.server", server.url()); // and comes back
        r.findViewById(R.id.sendButton).performClick();
        TestApp.waitFor(r::isFinishing);
        synchronized (server) {
            // Only the second attempt reaches the server, so exactly one click is recorded.
            assertEquals(1, server.clicks.size());
        }
    }

    @Test
    public void sendTipDismissedAtOnceGoesQuietly() throws Exception {
        // Resetting first-run flags makes this count as a first send, so the tip fragment is
        // shown.
        SharedPreferencesManager.INSTANCE.resetFirstRuns(); // a first send: the tip shows
        FragmentActivity r = (FragmentActivity) recipientScreen();
        Fragment[] tip = new Fragment[1];
        // A one-element array lets the lambda hand back the fragment; the wait also needs its
        // view, since the button is looked up in it.
        TestApp.waitFor(() -> (tip[0] = r.getSupportFragmentManager().findFragmentById(R.id.toolTipFragmentHolder)) != null && tip[0].getView() != null);
        tip[0].getView().findViewById(R.id.button).performClick(); // before the tip is placed
        idle(400);
        // Dismissing before the tip is placed must still remove the fragment without errors.
        assertNull(r.getSupportFragmentManager().findFragmentById(R.id.toolTipFragmentHolder));
    }

    @Test
    public void contactOutsideTheAppGetsTheShareLinkAfterConsent() throws Exception {
        // The device's address book: Erin, with a phone number.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, rows(new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}, "1", "Erin", 1));
        // One contact with a phone row and an email cursor with no rows, built by rows() below.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rows(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, "+15550100"));
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, rows(new String[]{ContactsContract.CommonDataKinds.Email.DATA}));
        Activity r = recipientScreen();
        r.findViewById(R.id.contactsButton).performClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.contactPopupLayout).getVisibility());
        // Tapping contacts only shows the consent popup; no permission may be requested before
        // confirm.
        assertNull(shadowOf(r).getLastRequestedPermission()); // nothing asked before consent
        r.findViewById(R.id.contactPopupConfirmTextView).performClick();
        // Confirming requests READ_CONTACTS, answered under 1337, after which the phone contact
        // list fills.
        grant(r, 1337, Manifest.permission.READ_CONTACTS);
        idle(100);
        RecyclerView list = r.findViewById(R.id.phoneContactRecyclerView);
        list.getChildAt(0).findViewById(R.id.recipientLinearLayout).performClick();
        r.findViewById(R.id.sendButton).performClick();
        // Sending to a contact outside the app starts an ACTION_SEND share instead of finishing.
        Intent share = nextStarted(i -> Intent.ACTION_SEND.equals(i.getAction()));
        synchronized (server) {
            StubServer.Click c = server.clicks.values().iterator().next();
            // The click is stored as pending for the contact's phone number, and the shared text
            // is the share link ending in that click's id.
            assertEquals("phone:+15550100", c.pending);
            assertEquals("https://share.example/link?click_id=" + c.id, share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    // Helpers

    /** The recipient screen for a photo uploaded under a presigned key, as the creator opens it. */
    private Activity recipientScreen() throws Exception {
        // Asks the server for presigned upload fields for an "image"; failure is ignored, so the
        // wait below only ends once success has filled the array.
        S3Presigned[] upload = new S3Presigned[1];
        ContentManager.INSTANCE.getPresignedParameters("image", new ApiManager.ApiListener() {
            @Override public void success(JSONObject o, JSONArray l) { upload[0] = new Gson().fromJson(o.toString(), S3Presigned.class); }
            @Override public void failed(ApiError e, VolleyError v) { }
        });
        TestApp.waitFor(() -> upload[0] != null);
        // Duration 0 and type "photo" match what the creator passes for a still image.
        return TestApp.start(new Intent(app, CreatorRecipientActivity.class)
                .putExtra(CreatorRecipientActivity.PARAM_IMAGE_KEY, upload[0].key).putExtra(CreatorRecipientActivity.PARAM_S3_PREFIX, upload[0].s3Prefix)
                .putExtra(CreatorRecipientActivity.PARAM_DURATION_KEY, 0).putExtra(CreatorRecipientActivity.PARAM_TYPE, "photo"));
    }

    /**
     * True once any user on the server has at least one issued key; read under the server lock
     * because requests are served on other threads.
     */
    private boolean keyGiven() {
        synchronized (server) {
            return server.users.values().stream().anyMatch(u -> !u.issuedKeys.isEmpty());
        }
    }

    /** A loopback port nothing listens on: requests sent there fail as when the network drops. */
    private static int closedPort() throws Exception {
        // Port 0 lets the OS pick a free port; the try-with-resources closes the socket before the
        // number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void grant(Activity a, int request, String permission) {
        // The shadow grant comes first so that permission checks made inside the callback already
        // see the permission as granted.
        shadowOf(app).grantPermissions(permission);
        a.onRequestPermissionsResult(request, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static String asked(Activity a) {
        // Only the first permission of the most recent request is returned; if nothing was
        // requested the lookup throws.
        return shadowOf(a).getLastRequestedPermission().requestedPermissions[0];
    }

    private static void mode(CreatorActivity a, int position) {
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(position);
        idle(400);
    }

    private static RoboCursor rows(String[] columns, Object... row) {
        RoboCursor c = new RoboCursor();
        c.setColumnNames(java.util.Arrays.asList(columns));
        // No values gives a cursor with zero rows; otherwise the values form exactly one row, e.g.
        // ("1", "Erin", 1) under three columns.
        c.setResults(row.length == 0 ? new Object[0][] : new Object[][]{row});
        return c;
    }

    private Intent chooser(Activity a) {
        // Drains started-for-result intents in order and returns the first chooser; intents before
        // it are consumed and lost.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (Intent.ACTION_CHOOSER.equals(i.intent.getAction())) return i.intent;
        throw new AssertionError("no chooser");
    }

    private Intent nextStarted(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        // Polled inside waitFor because the activity may start only after a network answer; every
        // queued intent is drained, and the last match in a pass wins.
        TestApp.waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (wanted.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private CreatorActivity writeShareStage(String thanks) throws Exception {
        // Opens the creator on the photo page, then writes the thanks to reach the share stage.
        CreatorActivity a = open(null);
        write(a, thanks);
        return a;
    }

    /** In an open creator: WRITE, type the thanks on the prompt, done, next; the share stage shows. */
    public static void write(CreatorActivity a, String thanks) {
        label(a, "WRITE").performClick();
        idle(400);
        CreatorTextFragment f = (CreatorTextFragment) current(a);
        // The prompt has the plain id 1 in the fragment's container and opens the editor on a
        // touch tap.
        tap(f.getContainerLayout().findViewById(1));
        ((EditText) a.findViewById(R.id.tapToTypeCustomEditText)).setText(thanks);
        a.findViewById(R.id.creatorTextEditView).findViewById(R.id.containerLayout).performClick();
        f.getView().findViewById(R.id.nextButton).performClick();
        idle(400);
    }

    private CreatorActivity open(String imagePath) throws Exception {
        // Without an image path the creator opens on the photo page; with one it opens on that
        // image.
        Intent intent = new Intent(app, CreatorActivity.class);
        if (imagePath != null) intent.putExtra(CreatorActivity.PARAM_IMAGE_PATH, imagePath);
        CreatorActivity a = (CreatorActivity) TestApp.start(intent);
        // 400 ms lets the first fragment be attached before callers read current().
        idle(400);
        return a;
    }

    private static Fragment current(CreatorActivity a) {
        // Reads the fragment in the holder, which is what the pager's selection swaps, not a pager
        // page.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    private static TextView label(CreatorActivity a, String text) {
        ViewGroup pager = a.findViewById(R.id.viewPager);
        // Only pages currently attached to the pager are searched; a label not yet created ends in
        // an AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView t = pager.getChildAt(i).findViewById(R.id.textView);
            if (t.getText().toString().equals(text)) return t;
        }
        throw new AssertionError("no label " + text);
    }

    private static void tap(View v) {
        // Down and up at (1,1) in the view's own coordinates form a tap without going through
        // performClick.
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the event goes straight to the
        // view's dispatchTouchEvent.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idle(long ms) {
        // Only the main looper's clock moves forward, running tasks due within ms; network threads
        // are not driven, which is why network results are awaited with waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

/*
 * Tests the Moment tab, where pressing a candle button lights a candle over a gallery photo. The
 * momentTab helper opens MainActivity and switches to page 3. moment finds views only inside
 * MomentFragment. touch sends a press or release to the button and then runs two seconds of
 * delayed main-looper work. One test covers the storage permission screen, the candle tip and the
 * upsell gate. The other stubs MediaStore with one photo and follows the candle through lighting,
 * save, share, the creator and a second candle.
 */
package com.zenmerel.gthx.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.main.moment.MomentFragment;
import com.zenmerel.gthx.stubserver.StubServer;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MomentTest {

    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() { server = TestApp.startServer(); }

    @After
    public void tearDown() { server.stop(); }

    private MainActivity momentTab() throws Exception {
        MainActivity main = (MainActivity) TestApp.start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.menuMomentImageButton).performClick();
        // Lets the pager switch and the fragment views settle before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        return main;
    }

    /** A view of the Moment tab (other tabs reuse some of its ids). */
    private static View moment(MainActivity main, int id) {
        // Only a MomentFragment's own view is searched, so a view with the same id in another tab
        // is never returned; null means no MomentFragment is present yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MomentFragment) return f.getView().findViewById(id);
        return null;
    }

    private static void touch(MainActivity main, int action) {
        // Down and event times of 0 and a point of (10,10) inside the button. Advancing two
        // seconds runs the delayed tasks the press or release queues, so checks that follow see
        // the state after those delays.
        moment(main, R.id.gThxButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void permissionScreenThenCandleTipAndTheGate() throws Exception {
        TestApp.signUp(server, "bea", "secret123");
        MainActivity main = momentTab();
        // Without read permission the tab shows its permission screen instead of the candle.
        assertEquals(View.VISIBLE, moment(main, R.id.permissionLayout).getVisibility());
        moment(main, R.id.permissionTextView).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is forwarded by hand with the Moment request code, after which the candle and
        // its tip fragment show.
        main.onRequestPermissionsResult(MainActivity.REQUEST_EXTERNAL_STORAGE_PERMISSION_MOMENT, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, moment(main, R.id.permissionLayout).getVisibility());
        assertEquals(View.VISIBLE, moment(main, R.id.candleContainerLayout).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.rootLayout) instanceof MainToolTipsCandleFragment);

        // Drains every started intent recorded so far; getNextStartedActivity removes each one it
        // returns, so the loop body can stay empty.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // This user has no trial, so pressing the candle opens the upsell.
        touch(main, MotionEvent.ACTION_DOWN);
        assertEquals(SubscriptionUpsellActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
    }

    @Test
    public void lightSaveShareAndSendTheCandle() throws Exception {
        TestApp.signUp(server, "bea", "secret123");
        TestApp.trial(server, "bea", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One photo in the gallery.
        File photo = new File(app.getCacheDir(), "photo.png");
        // A small PNG is written, and closed by try-with-resources, before the provider hands out
        // its path.
        try (FileOutputStream out = new FileOutputStream(photo)) { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
        // Every query returns one row holding the photo's path, whatever it asks for. The single
        // value fits only a query for one column.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[]{photo.getAbsolutePath()});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        MainActivity main = momentTab();

        touch(main, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, moment(main, R.id.loopLottieAnimationView).getVisibility());
        // Pressing starts the loop animation and adds exactly one background image, the stubbed
        // photo.
        assertEquals(1, ((ViewGroup) moment(main, R.id.backgroundImageContainerLayout)).getChildCount());
        touch(main, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, moment(main, R.id.buttonsLayout).getVisibility());
        assertEquals(View.VISIBLE, moment(main, R.id.gratefulImageView).getVisibility());
        assertEquals(View.GONE, moment(main, R.id.candleContainerLayout).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.rootLayout) instanceof MainToolTipsCandleSendFragment);
        // Releasing also makes the server record the candle goal; events are matched by their
        // string form, under the lock.
        TestApp.waitFor(() -> { synchronized (server) { return server.events.stream().anyMatch(e -> e.toString().contains("GOAL_PRESS_THE_CANDLE_EVENT")); } });

        moment(main, R.id.saveImageView).performClick();
        // Save writes one file into the app's private "gThx" directory.
        assertEquals(1, app.getDir("gThx", Context.MODE_PRIVATE).listFiles().length);
        moment(main, R.id.shareImageView).performClick();
        // The chooser is unwrapped the same way as in HomeTest: nested choosers are followed down
        // to the send intent.
        Intent send = TestApp.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        while (Intent.ACTION_CHOOSER.equals(send.getAction())) send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("(Shared via gthx. Get the free app: http://app.example/download)", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("co.gthx.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        moment(main, R.id.creatorImageView).performClick();
        Intent creator = TestApp.nextStarted();
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        // The creator receives the path to a non-empty image file.
        assertTrue(new File(creator.getStringExtra(CreatorActivity.PARAM_IMAGE_PATH)).length() > 0);
        // A RESULT_OK from the creator moves main to page 2.
        shadowOf(main).receiveResult(creator, Activity.RESULT_OK, new Intent());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());

        // A second candle: the send tip stays away.
        main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentById(R.id.rootLayout)).commitNow();
        main.findViewById(R.id.menuMomentImageButton).performClick();
        touch(main, MotionEvent.ACTION_DOWN);
        touch(main, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, moment(main, R.id.buttonsLayout).getVisibility());
        // The send tip shows only after the first candle, so rootLayout is now empty.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.rootLayout) == null);
    }
}

/*
 * Drives the Profile tab, its settings pages and public profiles through the app's real activities
 * and fragments under Robolectric, against a StubServer whose users, clicks and stored objects the
 * tests write and read directly. Each test gets a fresh server and a newly signed-up, verified
 * user from setUp, then usually launches the app and taps the Profile tab through openProfileTab,
 * which also keeps the MainActivity in main for later permission and result calls. Server maps are
 * only touched inside synchronized(server) blocks, and one test holds that lock on purpose to hold
 * back the server's answer. Asynchronous answers are awaited by running the main looper through
 * TestApp's wait helpers.
 */
package com.zenmerel.gthx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.main.profile.ProfileContainerFragment;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.profile.ProfileFragment;
import com.zenmerel.gthx.profile.ProfilePublicActivity;
import com.zenmerel.gthx.profile.ProfileSettingsFragment;
import com.zenmerel.gthx.stubserver.StubServer;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * JUnit builds a new instance for each test, so server and main never carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Started in setUp and stopped in tearDown; pat(), stored() and addClick lock on it before
     * touching its maps.
     */
    private StubServer server;
    /**
     * Set only by openProfileTab (and so by openSettings); grantAsked and the photo test read it,
     * so they need one of those calls first.
     */
    private MainActivity main;

    /**
     * TestApp.startServer also cancels leftover requests and logs out, so the sign-up here starts
     * from no user. signUp registers the username as first name with the last name "Tester", which
     * is where the name texts asserted below come from.
     */
    @Before
    public void setUp() {
        server = TestApp.startServer();
        TestApp.signUp(server, "pat", "secret123");
    }

    /**
     * Runs after failing tests too, so each test's server is stopped before the next one starts
     * its own.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Seeds one own click today and two on the 10th of last month, none in the world; this month
     * then has 1 entry and last month 2, which tells which month the page is showing.
     */
    @Test
    public void profileTabShowsCountsCalendarAndGatesTheDayAndSlots() throws Exception {
        Calendar today = Calendar.getInstance(), lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Day 10 exists in every month, so both older clicks fall in last month on one shared day
        // cell.
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        // Clicks from and to this id count as the signed-in user's own.
        String me = ProfileManager.INSTANCE.getCurrentUser().userId;
        addClick(me, false, today.getTimeInMillis());
        addClick(me, false, lastMonth.getTimeInMillis());
        // One second later, still the same day, so last month shows one marked day but 2 entries.
        addClick(me, false, lastMonth.getTimeInMillis() + 1000);

        // top() returns the container's current fragment; right after opening, that is the
        // ProfileFragment.
        View page = top(openProfileTab()).getView();
        // The today counter is filled from the server's answer, so waiting for it means the first
        // data has arrived; only the one click dated today counts.
        TestApp.waitFor(() -> text(page, R.id.thxTodayTextView).equals("1 THX"));
        // The total counts only the shown month: today's click gives 1, the two from last month
        // are left out.
        assertEquals("PAT TESTER 1 TOTAL ENTRIES", text(page, R.id.nameTextView) + " " + text(page, R.id.journalTotalEntriesTextView));
        assertTrue(marked(page, today));

        // Paging back a month asks the server for that month.
        MaterialCalendarView calendar = page.findViewById(R.id.calendarView);
        calendar.goToPrevious();
        // Both the total (2) and the marked 10th must come from the answer for last month, so the
        // wait covers both.
        TestApp.waitFor(() -> text(page, R.id.journalTotalEntriesTextView).equals("2 TOTAL ENTRIES") && marked(page, lastMonth));

        // Neither trial nor subscribed: the marked day and an open slot lead to the upsell.
        dayView(page, lastMonth).performClick();
        // next() waits up to 1000 ms of looper time and returns null if nothing starts, which
        // would fail here on getComponent.
        assertEquals(SubscriptionUpsellActivity.class.getName(), next().getComponent().getClassName());
        page.findViewById(R.id.todayAdd2ImageView).performClick();
        assertEquals(SubscriptionUpsellActivity.class.getName(), next().getComponent().getClassName());

        // In trial: today's marked day opens that day's journal, slot 2 (one THX today) the creator, slot 1 nothing.
        TestApp.trial(server, "pat", true);
        // Back to the current month after the trial state was re-read, so the day and slot taps
        // below see the new state.
        calendar.goToNext();
        TestApp.waitFor(() -> text(page, R.id.journalTotalEntriesTextView).equals("1 TOTAL ENTRIES"));
        // A marked day in trial opens the journal for that day.
        dayView(page, today).performClick();
        Intent day = next();
        assertEquals(JourneyHistoryActivity.class.getName(), day.getComponent().getClassName());
        Calendar opened = Calendar.getInstance();
        // The start date travels as a serializable Date; comparing as CalendarDay ignores its time
        // of day.
        opened.setTime((Date) day.getSerializableExtra(JourneyHistoryActivity.PARAM_START_DATE));
        assertEquals(CalendarDay.from(today), CalendarDay.from(opened));
        // Tapping the day must not clear its mark.
        assertTrue(marked(page, today));
        page.findViewById(R.id.todayAdd1ImageView).performClick();
        // With one THX today slot 1 is already filled, so no activity may start within 200 ms.
        assertEquals(null, TestApp.waitForNextStarted(200));
        page.findViewById(R.id.todayAdd2ImageView).performClick();
        // Slot 2 is the first open one and leads to the creator.
        assertEquals(CreatorActivity.class.getName(), next().getComponent().getClassName());
    }

    /**
     * Checks that last month's days, answered while the current month is already shown again, are
     * recorded under last month's date and not moved onto the month on screen.
     */
    @Test
    public void daysArrivingAfterPagingOnAreMarkedInTheMonthAskedFor() throws Exception {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        addClick(ProfileManager.INSTANCE.getCurrentUser().userId, false, lastMonth.getTimeInMillis());
        View page = top(openProfileTab()).getView();
        MaterialCalendarView calendar = page.findViewById(R.id.calendarView);
        // Back a month and on again before last month's days arrive.
        calendar.goToPrevious();
        calendar.goToNext();
        // Waits for any selection at all, so the assertion below sees the state after the late
        // answer.
        TestApp.waitFor(() -> !calendar.getSelectedDates().isEmpty());
        // Exactly one selected date, the 10th of last month; the current month has no clicks of
        // its own to add.
        assertEquals(Arrays.asList(CalendarDay.from(lastMonth)), calendar.getSelectedDates());
    }

    /**
     * The settings page is left before its data arrives; the test passes if nothing fails then and
     * the answer still reaches ProfileManager.
     */
    @Test
    public void settingsLeftBeforeTheyArriveAreNotFilledIn() throws Exception {
        ProfileContainerFragment container = openProfileTab();
        synchronized (server) { // the server answers once the user has left the page
            // Set under the lock, so the held-back answer will carry this country code.
            pat().countryCode = "GB";
            top(container).getView().findViewById(R.id.settingsImageView).performClick();
            Fragment settings = top(container);
            // The settings pager adds its pages on first layout; the version view shows it is
            // ready.
            TestApp.waitFor(() -> settings.getView().findViewById(R.id.appVersionView) != null);
            settings.getView().findViewById(R.id.backImageView).performClick();
            // Back on the ProfileFragment, the settings fragment's view is gone before the lock is
            // released.
            TestApp.waitFor(() -> top(container) instanceof ProfileFragment);
        }
        // Only after the lock is released can the answer arrive; the current user then takes the
        // server's country code.
        TestApp.waitFor(() -> "GB".equals(ProfileManager.INSTANCE.getCurrentUser().countryCode));
    }

    /**
     * Walks the edit form: loading, the bio limit, field validation, a successful save, the
     * password rules and reloading.
     */
    @Test
    public void settingsLoadValidateSaveAndChangePassword() throws Exception {
        // A stored phone with its dial code, so the page must split it into country and national
        // number.
        synchronized (server) { pat().phone = "+441234567890"; pat().countryCode = "GB"; }
        View page = openSettings();
        EditText first = page.findViewById(R.id.firstNameEditText), bio = page.findViewById(R.id.intentionEditText),
                email = page.findViewById(R.id.emailEditText), phone = page.findViewById(R.id.phoneEditText);
        // The phone field shows only the national part, without the +44 prefix.
        TestApp.waitFor(() -> phone.getText().toString().equals("1234567890"));
        CountryCodePicker picker = page.findViewById(R.id.countryCodePicker);
        assertEquals("pat pat@example.com GB", first.getText() + " " + email.getText() + " " + picker.getSelectedCountryNameCode());

        // The bio is cut to 150 characters, with its counter.
        bio.setText(new String(new char[200]).replace('\0', 'a'));
        // 200 characters typed, 150 kept; the counter shows kept length over the limit.
        assertEquals("150 150/150", bio.getText().length() + " " + text(page, R.id.intentionCharacterCount));

        // A required field left empty and a bad e-mail each show their error.
        first.setText("");
        email.setText("not-an-email");
        // Both errors come from one tap, so validation checks every field, not just the first bad
        // one.
        page.findViewById(R.id.updateInfoTextView).performClick();
        assertEquals("This field is required", first.getError().toString());
        assertEquals("Must be a valid email address", email.getError().toString());

        first.setText("Patricia");
        ((EditText) page.findViewById(R.id.fullNameEditText)).setText("Smith");
        email.setText("patricia@example.com");
        ((EditText) page.findViewById(R.id.usernameEditText)).setText("patty");
        // Entered without a dial code; the picker supplies it.
        phone.setText("7911123456");
        picker.performClick();
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = countries.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().endsWith("(+353)")) shadowOf(countries).clickOnItem(i);
        page.findViewById(R.id.updateInfoTextView).performClick();
        TestApp.waitFor(() -> "Your profile has been successfully updated.".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server) {
            StubServer.User u = pat();
            // The saved phone is the picked dial code plus the national number, the country code
            // follows the picker, and the bio keeps its 150 characters.
            assertEquals("Patricia Smith patty patricia@example.com +3537911123456 IE 150",
                    u.firstName + " " + u.lastName + " " + u.username + " " + u.email + " " + u.phone + " " + u.countryCode + " " + u.bio.length());
        }

        // Change password: too short, not matching, a wrong current one each refused; a good one changes it at the server.
        EditText current = page.findViewById(R.id.currentPasswordEditText), pw = page.findViewById(R.id.passwordEditText),
                again = page.findViewById(R.id.retypePasswordEditText);
        // Each refusal below is checked by the toast it shows, so the order of the three cases
        // matters.
        View change = page.findViewById(R.id.changePasswordTextView);
        // Kept to prove the wrong-current-password case leaves the server's hash unchanged.
        String before = pat().passwordHash;

        pw.setText("short");
        again.setText("short");
        change.performClick();
        // Length is checked even though both entries match.
        assertEquals("Passwords must be 6 characters or more!", ShadowToast.getTextOfLatestToast());
        pw.setText("newsecret1");
        again.setText("newsecret2");
        change.performClick();
        // Both entries are long enough here, so only the mismatch can refuse them.
        assertEquals("Passwords must match.", ShadowToast.getTextOfLatestToast());

        again.setText("newsecret1");
        current.setText("wrong");
        change.performClick();
        // About 1.5 s of real time with the looper running, long enough for any answer to the
        // wrong password to land.
        long end = System.currentTimeMillis() + 1500;
        TestApp.waitFor(() -> System.currentTimeMillis() > end);
        // The latest toast is still the one from the mismatch case, so this refusal put up no new
        // toast text.
        assertEquals("Passwords must match.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, pat().passwordHash);

        current.setText("secret123");
        change.performClick();
        TestApp.waitFor(() -> "Your password has been updated.".equals(ShadowToast.getTextOfLatestToast()));
        // Only the right current password changes the stored hash.
        assertTrue(!before.equals(pat().passwordHash));

        // Opened again, the page shows what the server holds, the new username too.
        View reopened = openSettings();
        // openSettings launches the app again, so these values come from a fresh load of the
        // server's data.
        TestApp.waitFor(() -> ((EditText) reopened.findViewById(R.id.firstNameEditText)).getText().toString().equals("Patricia"));
        assertEquals("patty", ((EditText) reopened.findViewById(R.id.usernameEditText)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the page's picture is read
    public void photoFromCameraAndGalleryIsUploadedAndSaved() throws Exception {
        // Registers a camera activity for the capture intent, so the app finds something to handle
        // it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        View page = openSettings();
        // Waits for the loaded data, so the taps below act on a filled page.
        TestApp.waitFor(() -> ((EditText) page.findViewById(R.id.firstNameEditText)).getText().length() > 0);

        page.findViewById(R.id.replaceImageLayout).performClick();
        // Item 0 of the source chooser is the camera; it asks for the camera permission first.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        grantAsked(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // The capture was started for a result with the settings page's request code, which routes
        // the answer back to it.
        assertEquals(MainActivity.REQUEST_IMAGE_CAPTURE_PROFILE_SETTINGS, capture.requestCode);
        // The camera writes the photo where it was asked to, and answers OK.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the bytes of "JPEG" into the app's pictures folder under the output URI's last
        // path segment, where the app reads the photo from.
        Files.write(new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), "JPEG".getBytes());
        // The camera's answer carries no data; the app uses the file it named.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // Reading the photo asks for a second permission before the upload.
        grantAsked(Manifest.permission.READ_EXTERNAL_STORAGE);

        // The object key is the user's server id under "profile_image/", so both uploads overwrite
        // one object.
        String key = "profile_image/" + pat().id;
        // Waits under the lock for the server to record the uploaded key on the user.
        TestApp.waitFor(() -> { synchronized (server) { return pat().profileImage.endsWith(key); } });
        assertEquals("JPEG", stored(key));
        // The app keeps the object's full URL, built from the bucket name and the key.
        assertEquals("https://s3.amazonaws.com/example-bucket/" + key, ProfileManager.INSTANCE.getCurrentUser().imageKey);
        // The spinner hides only when the whole upload is done.
        TestApp.waitFor(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // From the gallery: the picked image's content is uploaded under the same key, and the page shows it.
        page.findViewById(R.id.replaceImageLayout).performClick();
        // Item 1 of the chooser is the gallery; no permission step is granted here.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_IMAGE_FROM_GALLERY_PROFILE_SETTINGS, pick.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picture's bytes come from the server's file, whose colour StubServer.colour knows.
        byte[] picture = new URL(server.url() + "/files/me.png").openStream().readAllBytes();
        // Resolving the picked content URI now yields these bytes.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Compares content as strings, so it waits until the second upload has replaced the
        // camera's "JPEG".
        TestApp.waitFor(() -> new String(picture).equals(stored(key)));
        ImageView photo = page.findViewById(R.id.profileImageView);
        // A centre pixel equal to the file's colour shows the page displays the new picture.
        TestApp.waitFor(() -> TestApp.colour(photo) == StubServer.colour("me.png"));
    }

    @Test
    public void helpPageLinkStarterPackAndVersion() throws Exception {
        // Marked dismissed first, so restoring it has something to change.
        synchronized (server) { pat().starterPackDismissed = true; }
        View page = openSettings();
        page.findViewById(R.id.helpTextView).performClick();
        page.findViewById(R.id.faqTextView).performClick();
        Intent faq = next();
        // The FAQ link opens as a VIEW intent on the help page address.
        assertEquals(Intent.ACTION_VIEW + " https://www.app.example/#/help", faq.getAction() + " " + faq.getDataString());
        page.findViewById(R.id.reopenTextView).performClick();
        // The confirmation comes after the server's answer, so the dialog is awaited.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Starter pack has been restored.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The server's flag is cleared by the restore.
        synchronized (server) { assertTrue(!pat().starterPackDismissed); }
        // After restoring, the restore option is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.restoreTextView).getVisibility());
        assertEquals("1.1.13", text(page, R.id.appVersionView));
    }

    @Test
    public void publicProfilesShowItemsOpenATileSendThanksAndClose() throws Exception {
        // The Profile tab's own public profile, closed back to the tab.
        ProfileContainerFragment container = openProfileTab();
        // Opens the signed-in user's own public profile inside the tab's container.
        top(container).getView().findViewById(R.id.publicProfileTextView).performClick();
        View own = top(container).getView();
        // Here the name is first and last name as stored, not uppercased as on the tab.
        TestApp.waitFor(() -> text(own, R.id.nameTextView).equals("pat Tester"));
        own.findViewById(R.id.closeImageView).performClick();
        // Closing pops back to the ProfileFragment rather than ending the activity.
        assertTrue(top(container) instanceof ProfileFragment);

        // Another user's, as a journal's date card opens it.
        StubServer.User ann = new StubServer.User();
        // A second user written straight into the server's map, under the lock, with a random id.
        synchronized (server) {
            ann.id = UUID.randomUUID().toString();
            ann.username = "ann"; ann.email = "ann@example.com"; ann.firstName = "Ann"; ann.lastName = "Lee"; ann.bio = "Grateful.";
            server.users.put(ann.id, ann);
        }
        // Two world clicks at 1000 and 2000 ms and one private at 3000 ms; only the two world ones
        // are public.
        String older = addClick(ann.id, true, 1000);
        addClick(ann.id, true, 2000);
        addClick(ann.id, false, 3000);
        // Starts the public profile for that user by id, as the journal's date card does.
        Activity screen = TestApp.start(new Intent(main, ProfilePublicActivity.class).putExtra(ProfilePublicActivity.PARAM_USER_ID, ann.id));
        View page = screen.findViewById(R.id.rootLayout);
        RecyclerView grid = page.findViewById(R.id.recyclerView);
        // Waits until the second tile is bound and the bio has arrived.
        TestApp.waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null && text(page, R.id.bioTextView).length() > 0);
        // The grid holds the 2 world clicks; the private one is not shown.
        assertEquals("Ann Lee Grateful. 2", text(page, R.id.nameTextView) + " " + text(page, R.id.bioTextView) + " " + grid.getAdapter().getItemCount());

        // Tiles are newest first, so position 1 is the click at 1000 ms, the one kept in older.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rootLayout).performClick();
        Intent tile = next();
        assertEquals(JourneyHistoryActivity.class.getName(), tile.getComponent().getClassName());
        // The tile opens the public journal at that click, with the tile's position 1 as the
        // current item.
        assertEquals("true " + ann.id + " " + older + " 1", tile.getBooleanExtra(JourneyHistoryActivity.PARAM_IS_PUBLIC, false) + " "
                + tile.getStringExtra(JourneyHistoryActivity.PARAM_USER_ID) + " " + tile.getStringExtra(JourneyHistoryActivity.PARAM_CLICK_ID)
                + " " + tile.getIntExtra(JourneyHistoryActivity.PARAM_CURRENT_ITEM, -1));
        page.findViewById(R.id.sendThxLayout).performClick();
        assertEquals(CreatorActivity.class.getName(), next().getComponent().getClassName());
        page.findViewById(R.id.closeImageView).performClick();
        // Closing this public profile finishes its activity.
        assertTrue(screen.isFinishing());
    }

    /** Launches the app and taps the Profile tab; returns the tab's container. */
    private ProfileContainerFragment openProfileTab() throws Exception {
        // Follows the launch routing; with a signed-in user it ends at MainActivity, and the cast
        // fails otherwise.
        main = (MainActivity) TestApp.launch();
        main.findViewById(R.id.menuProfileImageButton).performClick();
        TestApp.waitFor(() -> true);
        // The container is found by type among the activity's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ProfileContainerFragment) return (ProfileContainerFragment) f;
        throw new AssertionError("no profile tab");
    }

    /** Opens the settings through the Profile tab's gear; returns the settings page's view. */
    private View openSettings() throws Exception {
        ProfileContainerFragment container = openProfileTab();
        // The gear pushes the settings fragment into the tab's container.
        top(container).getView().findViewById(R.id.settingsImageView).performClick();
        Fragment settings = top(container);
        // top() runs pending transactions first, so the fragment just pushed is found here.
        assertTrue(settings instanceof ProfileSettingsFragment);
        // The pager adds its edit and help pages on its first layout.
        TestApp.waitFor(() -> settings.getView().findViewById(R.id.appVersionView) != null);
        return settings.getView();
    }

    private Fragment top(ProfileContainerFragment container) {
        // Without this, a fragment pushed by a click a moment ago might not be in place yet.
        container.getChildFragmentManager().executePendingTransactions();
        // The fragment currently shown in the container's layout, which changes as pages are
        // pushed and popped.
        return container.getChildFragmentManager().findFragmentById(R.id.profileContainerLayout);
    }

    private static Intent next() {
        // Returns null after 1000 ms of looper time without a started activity.
        return TestApp.waitForNextStarted(1000);
    }

    private static String text(View root, int id) {
        // The view must be a TextView; any other view throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The calendar's day cell for the given date. */
    private static View dayView(View v, Calendar day) {
        try {
            if (v.getClass().getSimpleName().equals("DayView")) {
                Method getDate = v.getClass().getDeclaredMethod("getDate");
                getDate.setAccessible(true);
                // A day cell that is not the wanted day ends that branch, as cells have no
                // children to search.
                return CalendarDay.from(day).equals(getDate.invoke(v)) ? v : null;
            }
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = dayView(((ViewGroup) v).getChildAt(i), day);
                if (found != null) return found;
            }
        return null;
    }

    private static boolean marked(View page, Calendar day) {
        View v = dayView(page, day);
        // False when the day's cell is not shown, so an unseen day never counts as marked.
        return v != null && ((Checkable) v).isChecked();
    }

    private StubServer.User pat() {
        synchronized (server) {
            // The signed-up user is found by an e-mail starting with "pat"; get() throws if there
            // is none. The lock is reentrant, so callers already holding it are fine.
            return server.users.values().stream().filter(u -> u.email.startsWith("pat")).findFirst().get();
        }
    }

    private String stored(String key) {
        // Throws if nothing is stored under the key yet, so callers only read it once an upload
        // has happened.
        synchronized (server) { return new String(server.objects.get("example-bucket/" + key)); }
    }

    /** A click from and to the user, in the world or not, stored at the server; returns its id. */
    private String addClick(String userId, boolean world, long time) {
        synchronized (server) {
            StubServer.Click c = new StubServer.Click();
            c.id = UUID.randomUUID().toString();
            c.from = c.to = userId;
            c.world = world;
            c.image = "uploads/x/image.jpg";
            c.created = time;
            server.clicks.put(c.id, c);
            return c.id;
        }
    }

    /** The user grants the permission the app just asked for, and the system answers the activity. */
    private void grantAsked(String permission) {
        // Checks that the app asked for the expected permission first, then grants it and delivers
        // the result to the activity by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestApp.waitFor(() -> true);
    }
}

package com.zenmerel.gthx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.main.profile.ProfileContainerFragment;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.profile.ProfileSettingsFragment;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.zenmerel.gthx.stubserver.StubServer;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.signUp(server, "pat", "secret123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A journal entry of the user's own, stored at the server at the given time. */
    private void addOwnClick(long time) {
        synchronized (server) {
            StubServer.Click c = new StubServer.Click();
            c.id = UUID.randomUUID().toString();
            c.from = c.to = ProfileManager.INSTANCE.getCurrentUser().userId;
            c.image = "uploads/x/image.jpg";
            c.created = time;
            server.clicks.put(c.id, c);
        }
    }

    /** Launches the app and taps the Profile tab; returns the tab's container. */
    private ProfileContainerFragment openProfileTab() throws Exception {
        main = (MainActivity) TestApp.launch();
        main.findViewById(R.id.menuProfileImageButton).performClick();
        TestApp.waitFor(() -> true);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ProfileContainerFragment) return (ProfileContainerFragment) f;
        throw new AssertionError("no profile tab");
    }

    private Fragment top(ProfileContainerFragment container) {
        container.getChildFragmentManager().executePendingTransactions();
        return container.getChildFragmentManager().findFragmentById(R.id.profileContainerLayout);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The calendar's day cell for the given date. */
    private static View dayView(View v, Calendar day) throws Exception {
        if (v.getClass().getSimpleName().equals("DayView")) {
            Method getDate = v.getClass().getDeclaredMethod("getDate");
            getDate.setAccessible(true);
            return CalendarDay.from(day).equals(getDate.invoke(v)) ? v : null;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = dayView(((ViewGroup) v).getChildAt(i), day);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void profileTabShowsCountsCalendarAndGatesTheDayAndSlots() throws Exception {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        addOwnClick(System.currentTimeMillis());
        addOwnClick(lastMonth.getTimeInMillis());
        addOwnClick(lastMonth.getTimeInMillis() + 1000);

        View page = top(openProfileTab()).getView();
        TestApp.waitFor(() -> text(page, R.id.thxTodayTextView).equals("1 THX"));
        assertEquals("PAT TESTER", text(page, R.id.nameTextView));
        assertEquals("1 TOTAL ENTRIES", text(page, R.id.journalTotalEntriesTextView));
        Calendar today = Calendar.getInstance();
        assertTrue(((android.widget.Checkable) dayView(page, today)).isChecked());

        // Paging back a month asks the server for that month.
        MaterialCalendarView calendar = page.findViewById(R.id.calendarView);
        calendar.goToPrevious();
        TestApp.waitFor(() -> text(page, R.id.journalTotalEntriesTextView).equals("2 TOTAL ENTRIES"));
        TestApp.waitFor(() -> { try { return ((android.widget.Checkable) dayView(page, lastMonth)).isChecked(); } catch (Exception e) { return false; } });

        // Neither trial nor subscribed: the marked day and the open slot lead to the upsell.
        dayView(page, lastMonth).performClick();
        assertEquals(SubscriptionUpsellActivity.class.getName(), TestApp.waitForNextStarted(1000).getComponent().getClassName());
        page.findViewById(R.id.todayAdd2ImageView).performClick();
        assertEquals(SubscriptionUpsellActivity.class.getName(), TestApp.waitForNextStarted(1000).getComponent().getClassName());

        // In trial: today's marked day opens that day's journal, slot 2 (one THX today) the creator, slot 1 nothing.
        server.setTrial("pat", true);
        signInAgain();
        calendar.goToNext();
        TestApp.waitFor(() -> text(page, R.id.journalTotalEntriesTextView).equals("1 TOTAL ENTRIES"));
        dayView(page, today).performClick();
        Intent day = TestApp.waitForNextStarted(1000);
        assertEquals(JourneyHistoryActivity.class.getName(), day.getComponent().getClassName());
        Calendar opened = Calendar.getInstance();
        opened.setTime((java.util.Date) day.getSerializableExtra(JourneyHistoryActivity.PARAM_START_DATE));
        assertEquals(CalendarDay.from(today), CalendarDay.from(opened));
        assertTrue(((android.widget.Checkable) dayView(page, today)).isChecked());
        page.findViewById(R.id.todayAdd1ImageView).performClick();
        assertEquals(null, TestApp.waitForNextStarted(200));
        page.findViewById(R.id.todayAdd2ImageView).performClick();
        assertEquals(CreatorActivity.class.getName(), TestApp.waitForNextStarted(1000).getComponent().getClassName());
    }

    /** Opens the Profile tab's settings through the gear; returns the settings page's view. */
    private View openSettings() throws Exception {
        ProfileContainerFragment container = openProfileTab();
        top(container).getView().findViewById(R.id.settingsImageView).performClick();
        Fragment settings = top(container);
        assertTrue(settings instanceof ProfileSettingsFragment);
        // The pager adds its edit and help pages on its first layout.
        TestApp.waitFor(() -> settings.getView().findViewById(R.id.appVersionView) != null);
        return settings.getView();
    }

    private StubServer.User pat() {
        synchronized (server) {
            return server.users.values().stream().filter(u -> u.email.startsWith("pat")).findFirst().get();
        }
    }

    @Test
    public void settingsLoadValidateAndSave() throws Exception {
        synchronized (server) { pat().phone = "+441234567890"; pat().countryCode = "GB"; }
        View page = openSettings();
        EditText first = page.findViewById(R.id.firstNameEditText), last = page.findViewById(R.id.fullNameEditText),
                bio = page.findViewById(R.id.intentionEditText), email = page.findViewById(R.id.emailEditText),
                username = page.findViewById(R.id.usernameEditText), phone = page.findViewById(R.id.phoneEditText);
        TestApp.waitFor(() -> phone.getText().toString().equals("1234567890"));
        assertEquals("pat", first.getText().toString());
        assertEquals("pat@example.com", email.getText().toString());
        assertEquals("GB", ((CountryCodePicker) page.findViewById(R.id.countryCodePicker)).getSelectedCountryNameCode());

        // The bio is cut to 150 characters, with its counter.
        bio.setText(new String(new char[200]).replace('\0', 'a'));
        assertEquals(150, bio.getText().length());
        assertEquals("150/150", text(page, R.id.intentionCharacterCount));

        // A required field left empty and a bad e-mail each show their error, and nothing is sent.
        first.setText("");
        email.setText("not-an-email");
        page.findViewById(R.id.updateInfoTextView).performClick();
        assertEquals("This field is required", first.getError().toString());
        assertEquals("Must be a valid email address", email.getError().toString());

        first.setText("Patricia");
        last.setText("Smith");
        email.setText("patricia@example.com");
        username.setText("patty");
        phone.setText("7911123456");
        page.findViewById(R.id.countryCodePicker).performClick();
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = countries.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().endsWith("(+353)")) shadowOf(countries).clickOnItem(i);
        page.findViewById(R.id.updateInfoTextView).performClick();
        TestApp.waitFor(() -> "Your profile has been successfully updated.".equals(ShadowToast.getTextOfLatestToast()));
        StubServer.User u = pat();
        synchronized (server) {
            assertEquals("Patricia Smith patty patricia@example.com +3537911123456 IE",
                    u.firstName + " " + u.lastName + " " + u.username + " " + u.email + " " + u.phone + " " + u.countryCode);
            assertEquals(150, u.bio.length());
        }
    }

    @Test
    public void changePasswordRefusesShortMismatchedAndWrongCurrent() throws Exception {
        View page = openSettings();
        EditText current = page.findViewById(R.id.currentPasswordEditText), pw = page.findViewById(R.id.passwordEditText),
                again = page.findViewById(R.id.retypePasswordEditText);
        View change = page.findViewById(R.id.changePasswordTextView);
        String before = pat().passwordHash;

        pw.setText("short");
        again.setText("short");
        change.performClick();
        assertEquals("Passwords must be 6 characters or more!", ShadowToast.getTextOfLatestToast());
        pw.setText("newsecret1");
        again.setText("newsecret2");
        change.performClick();
        assertEquals("Passwords must match.", ShadowToast.getTextOfLatestToast());

        // A wrong current password is refused by the server: nothing changes and no toast says so.
        again.setText("newsecret1");
        current.setText("wrong");
        change.performClick();
        long end = System.currentTimeMillis() + 1500;
        TestApp.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("Passwords must match.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, pat().passwordHash);

        current.setText("secret123");
        change.performClick();
        TestApp.waitFor(() -> "Your password has been updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!before.equals(pat().passwordHash));
    }

    @Test
    public void cameraPhotoIsUploadedAndSavedInTheSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A camera app is installed.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        View page = openSettings();
        TestApp.waitFor(() -> ((EditText) page.findViewById(R.id.firstNameEditText)).getText().length() > 0);

        page.findViewById(R.id.replaceImageLayout).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2001, capture.requestCode);
        // The camera writes the photo where it was asked to, and answers OK.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.write(photo.toPath(), "JPEG".getBytes());
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        String key = "profile_image/" + pat().id;
        TestApp.waitFor(() -> { synchronized (server) { return pat().profileImage.endsWith(key); } });
        synchronized (server) { assertEquals("JPEG", new String(server.objects.get("example-bucket/" + key))); }
        assertEquals("https://s3.amazonaws.com/example-bucket/" + key, ProfileManager.INSTANCE.getCurrentUser().imageKey);
        TestApp.waitFor(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // From the gallery: the picked image's content is uploaded under the same key.
        page.findViewById(R.id.replaceImageLayout).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2002, pick.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("PICKED".getBytes()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        TestApp.waitFor(() -> { synchronized (server) { return "PICKED".equals(new String(server.objects.get("example-bucket/" + key))); } });
    }

    @Test
    public void helpPageLinksStarterPackAndVersion() throws Exception {
        synchronized (server) { pat().starterPackDismissed = true; }
        View page = openSettings();
        page.findViewById(R.id.helpTextView).performClick();
        int[] links = {R.id.faqTextView, R.id.tosTextView, R.id.ppTextView};
        String[] urls = {"https://www.app.example/#/help", "https://www.app.example/#/terms", "https://www.app.example/#/privacy"};
        for (int i = 0; i < links.length; i++) {
            page.findViewById(links[i]).performClick();
            Intent view = TestApp.waitForNextStarted(1000);
            assertEquals(Intent.ACTION_VIEW + " " + urls[i], view.getAction() + " " + view.getDataString());
        }
        page.findViewById(R.id.reopenTextView).performClick();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Starter pack has been restored.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        synchronized (server) { assertTrue(!pat().starterPackDismissed); }
        assertEquals(View.GONE, page.findViewById(R.id.restoreTextView).getVisibility());
        assertEquals("1.1.13", text(page, R.id.appVersionView));
    }

    /** Signs in again through ProfileManager, as the sign-in screen does, so the app reads the server's trial state. */
    private void signInAgain() {
        boolean[] done = new boolean[1];
        ProfileManager.INSTANCE.requestTokens(null, "pat", "secret123", new com.zenmerel.gthx.managers.ApiManager.ApiListener() {
            @Override public void success(org.json.JSONObject r, org.json.JSONArray a) { done[0] = true; }
            @Override public void failed(com.zenmerel.gthx.models.ApiError e, com.android.volley.VolleyError v) { throw new AssertionError(); }
        });
        TestApp.waitFor(() -> done[0]);
    }
}

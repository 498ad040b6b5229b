/*
 * Hosts the app's five main tabs in a CustomViewPager with swiping turned off, so pages change
 * only through setSelectItem. setSelectItem also highlights the matching bottom-menu button, logs
 * a tab event and refreshes the page it lands on. onCreate builds the fragments and wires the home
 * and moment listeners back to this activity. It also shows one-time tooltip overlays guarded by
 * SharedPreferences flags, and consumes any pending push deep link or file shared in from another
 * app exactly once. Permission and activity results are routed by the request-code constants back
 * to entries of the fragment array. A Home share that still lacks write permission is parked in
 * shareFriendPosition and shareCourseItem and replayed after the grant.
 */
package com.zenmerel.gthx.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.account.tutorial.TutorialActivity;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.global.ViewPagerFragmentAdapter;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.main.discover.DiscoverDetailActivity;
import com.zenmerel.gthx.main.discover.DiscoverFragment;
import com.zenmerel.gthx.main.home.HomeFragment;
import com.zenmerel.gthx.main.home.firstRun.FirstRunActivity;
import com.zenmerel.gthx.main.journal.JournalFragment;
import com.zenmerel.gthx.main.moment.MomentFragment;
import com.zenmerel.gthx.main.profile.ProfileContainerFragment;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.PushNotificationManager;
import com.zenmerel.gthx.managers.ShareManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;
import com.zenmerel.gthx.views.CustomViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    /**
     * onRequestPermissionsResult and onActivityResult branch on these codes, so each value must
     * stay distinct from every other code used with this activity.
     */
    public static final int REQUEST_EXTERNAL_STORAGE_PERMISSION_MOMENT = 1003;
    public static final int REQUEST_CODE_WRITE_PERMISSION_MOMENT = 1004;
    public static final int REQUEST_IMAGE_CAPTURE_PROFILE_SETTINGS = 2001;
    public static final int REQUEST_IMAGE_FROM_GALLERY_PROFILE_SETTINGS = 2002;
    public static final int ACTIVITY_RESULT_FIRST_RUN = 1005;
    public static final int REQUEST_SHARE_HOME = 3001;
    public static final int ACTIVITY_RESULT_MOMENT = 1006;

    /**
     * Boolean intent extra; when it is true, onCreate opens TutorialActivity on top of the tabs.
     */
    public static String PARAM_SHOW_TUTORIAL = "PARAM_SHOW_TUTORIAL";

    private FrameLayout rootLayout;
    private CustomViewPager viewPager;
    /**
     * Bottom-menu buttons. Their order in imageButtons matches the order of fragments, so button i
     * stands for page i.
     */
    private ImageView menuHomeImageButton, menuDiscoverImageButton, menuJournalImageButton, menuMomentImageButton, menuProfileImageButton;
    private ViewPagerFragmentAdapter fragmentAdapter;
    /**
     * The order is fixed: 0 home, 1 discover, 2 journal, 3 moment, 4 profile. Every cast and index
     * elsewhere in this class relies on this mapping.
     */
    private Fragment[] fragments;
    private ImageView[] imageButtons;
    private TextView menuHomeTextView, menuJournalTextView;
    private View coverView;
    /**
     * Cache file written by the last Home image share; it stays null until the first share image
     * has been saved.
     */
    private File shareFile;
    /**
     * Pending share state kept while the write permission request is open.
     * onRequestPermissionsResult reads it back under REQUEST_SHARE_HOME.
     */
    private int shareFriendPosition;
    private CourseItem shareCourseItem;
    /**
     * Kept in a field so the permission callback can replay programmedItemClick with the saved
     * item.
     */
    private HomeFragment.HomeListener homeListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        rootLayout = findViewById(R.id.rootLayout);
        viewPager = findViewById(R.id.viewPager);
        menuHomeImageButton = findViewById(R.id.menuHomeImageButton);
        menuHomeTextView = findViewById(R.id.menuHomeTextView);
        menuDiscoverImageButton = findViewById(R.id.menuDiscoverImageButton);
        menuJournalImageButton = findViewById(R.id.menuJournalImageButton);
        menuJournalTextView = findViewById(R.id.menuJournalTextView);
        menuMomentImageButton = findViewById(R.id.menuMomentImageButton);
        menuProfileImageButton = findViewById(R.id.menuProfileImageButton);
        coverView = findViewById(R.id.coverView);
        // The cover starts hidden. Only the first-run journal tooltip shows it, and it is hidden
        // again at tip index 2.
        coverView.setVisibility(View.GONE);

        imageButtons = new ImageView[]{menuHomeImageButton, menuDiscoverImageButton, menuJournalImageButton, menuMomentImageButton, menuProfileImageButton};

        fragments = new Fragment[5];
        fragments[0] = new HomeFragment();
        fragments[1] = new DiscoverFragment();
        fragments[2] = new JournalFragment();
        fragments[3] = new MomentFragment();
        fragments[4] = new ProfileContainerFragment();

        fragmentAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), fragments, null);

        ((HomeFragment) fragments[0]).setHomeListener(homeListener = new HomeFragment.HomeListener() {
            @Override
            public void friendItemClick(CourseItem courseItem) {
                // Opens the friend's journey history for the tapped post. Both the user id and the
                // click id come from the item's nested extra data.
                AnalyticsManager.INSTANCE.logEvent("CREATE_POST_EVENT", new String[][]{{"from", "home"}, {"user_id", courseItem.object.extra.user.userId}});

                Intent intent = new Intent();
                intent.putExtra(JourneyHistoryActivity.PARAM_USER_ID, courseItem.object.extra.user.userId);
                intent.putExtra(JourneyHistoryActivity.PARAM_CLICK_ID, courseItem.object.extra.click.clickId);
                intent.setClass(MainActivity.this, JourneyHistoryActivity.class);
                startActivity(intent);
            }

            @Override
            public void programmedItemClick(CourseItem courseItem, int position) {

                // Dispatches on object.type. A course opens its detail page; a screen switches
                // tabs or opens the creator; a click opens a journey or the upsell; a share builds
                // an image share. Any other type does nothing.
                if (courseItem.object.type.equals("course")) {
                    Intent intent = new Intent();
                    intent.putExtra("PARAM_COURSE_ID", courseItem.object.id);
                    intent.setClass(MainActivity.this, DiscoverDetailActivity.class);
                    startActivity(intent);
                } else if (courseItem.object.type.equals("screen")) {
                    // A screen id that matches no case leaves the current tab unchanged.
                    switch (courseItem.object.id) {
                        case "discover":
                            setSelectItem(1);
                            break;

                        case "journal":
                            setSelectItem(2);
                            break;

                        case "creator":

                            // Users with neither trial nor subscription are sent to the journal
                            // tab instead of the creator, unless the item is marked free.
                            if(!ProfileManager.INSTANCE.isTrialOrSubscribed() && !courseItem.isFree) {
                                setSelectItem(2);
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, CreatorActivity.class);
                                startActivity(intent);
                            }

                            break;

                        case "gratitude-candle":
                            setSelectItem(3);
                            break;
                    }
                } else if (courseItem.object.type.equals("click")) {
                    Intent intent = new Intent();

                    // Same access rule as the creator: a locked item opens the subscription upsell
                    // and logs the item name as the source.
                    if(!ProfileManager.INSTANCE.isTrialOrSubscribed() && !courseItem.isFree) {
                        intent.setClass(MainActivity.this, SubscriptionUpsellActivity.class);
                        startActivity(intent);

                        String[][] trackingParams = {
                                {"from", courseItem.name},
                        };

                        AnalyticsManager.INSTANCE.logEvent("SUBSCRIPTION_UPSELL_EVENT", trackingParams);
                    } else {
                        intent.putExtra(JourneyHistoryActivity.PARAM_CLICK_ID, courseItem.object.id);
                        intent.setClass(MainActivity.this, JourneyHistoryActivity.class);
                        startActivity(intent);
                    }
                } else if (courseItem.object.type.equals("share")) {

                    // Without write permission, the tapped item is stored and the share stops
                    // here. After a grant, onRequestPermissionsResult resumes it through this code.
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        // setShareFriendPosition clears shareCourseItem, so the item has to be
                        // stored after this call; in the reverse order it would be wiped.
                        setShareFriendPosition(position);
                        shareCourseItem = courseItem;

                        // The result comes back under REQUEST_SHARE_HOME, where the saved item is
                        // sent through this method again.
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_SHARE_HOME);

                        return;
                    }

                    // The display text and the share link are joined by one space. For example,
                    // display text Thanks gives "Thanks " followed by the link.
                    final String shareText = courseItem.displayText + " " + courseItem.shareLink;

                    // Glide loads shareImageKey as a bitmap asynchronously, and the share sheet
                    // opens only from onResourceReady. No failure callback is overridden, so a
                    // failed load opens no share.
                    Glide.with(MainActivity.this).asBitmap().load(courseItem.shareImageKey).into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            // Every share writes the same cache path, images/image.png, so each
                            // new share overwrites the previous image.
                            File imagePath = new File(getCacheDir(), "images");
                            Uri outputFileUri = null;

                            try {
                                imagePath.mkdirs();
                                shareFile = new File(imagePath, "image.png");
                                FileOutputStream fileOutputStream = new FileOutputStream(shareFile);
                                // PNG is lossless, so the quality value 90 does not change the
                                // output.
                                resource.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                                fileOutputStream.flush();
                                fileOutputStream.close();

                                // FileProvider turns the cache file into a content URI that the
                                // receiving app can read. The authority string has to match a
                                // provider declared for the app.
                                outputFileUri = FileProvider.getUriForFile(MainActivity.this, "co.gthx.fileprovider", shareFile);
                            } catch (IOException e) {

                            }

                            // If writing the file or building the URI threw, outputFileUri is
                            // still null here and is passed on as it is.
                            ShareManager.INSTANCE.createShareIntentImageFilterOutGthxApp(MainActivity.this, shareText, outputFileUri);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });

                }


            }

            @Override
            public void startFirstRunActivity(int day, String message) {
                // Started for a result, so onActivityResult can act on the chosen goal and day
                // under ACTIVITY_RESULT_FIRST_RUN.
                Intent intent = new Intent();
                intent.putExtra("PARAM_DAY", day);
                intent.putExtra("PARAM_BUTTON_MESSAGE", message);
                intent.setClass(MainActivity.this, FirstRunActivity.class);
                startActivityForResult(intent, ACTIVITY_RESULT_FIRST_RUN);
            }
        });

        ((MomentFragment) fragments[3]).setMomentListener(new MomentFragment.MomentListener() {
            @Override
            public void onMomentSet() {

                // The flag defaults to true, so the first moment set shows the send tooltip once.
                // commit writes the flag synchronously before the overlay is added.
                if (SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_CANDLE_SEND", true)) {
                    SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_CANDLE_SEND", false).commit();

                    MainToolTipsCandleSendFragment mainToolTipsCandleSendFragment = new MainToolTipsCandleSendFragment();
                    // commitAllowingStateLoss lets the overlay be added even after the activity
                    // state was saved; the transaction may then be lost on restore.
                    getSupportFragmentManager().beginTransaction().replace(rootLayout.getId(), mainToolTipsCandleSendFragment).commitAllowingStateLoss();
                }
            }

            @Override
            public void onResume() {

            }
        });

        // Swipe paging is off and all five pages are kept alive. Every fragment therefore stays in
        // the adapter, and the tab methods below can call into any of them.
        viewPager.setAdapter(fragmentAdapter);
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(fragments.length);

        // Selecting home first also runs its loadData and logs a tab event, before the menu clicks
        // are wired.
        setSelectItem(0);
        setOnClicks();

        if (getIntent().getBooleanExtra(PARAM_SHOW_TUTORIAL, false)) {
            goToTutorial();
        }

        // App-wide first-run tooltip. The flag is cleared before the overlay is shown, so it
        // appears on one launch only.
        if (SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_APP", true)) {
            SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_APP", false).commit();

            MainToolTipsFragment mainToolTipsFragment = new MainToolTipsFragment();
            mainToolTipsFragment.setHomeFragment((HomeFragment) fragments[0]);
            // Tooltip fragments replace whatever is in the root layout's container, drawing over
            // the tabs.
            getSupportFragmentManager().beginTransaction().replace(rootLayout.getId(), mainToolTipsFragment).commit();

            // Read once here. A later change to the sign-up flag does not reach the listener
            // below.
            final boolean firstRunSignUp = SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_USER_SIGN_UP", true);

            mainToolTipsFragment.setMainToolTipsFragmentListener(new MainToolTipsFragment.MainToolTipsFragmentListener() {
                @Override
                public void onToolTipChange(int index) {

                    // On the fifth tip, index 4, home scrolls to its first-run item, but only
                    // while the user is still flagged as a first sign-up.
                    if (index == 4 && firstRunSignUp) {
                        ((HomeFragment) fragments[0]).scrollToFirstRun();
                    }

                }
            });
        }

        // Push deep link: each key is read and acted on, then the map is cleared at the end, so
        // the same link is not handled again on the next creation.
        if (PushNotificationManager.INSTANCE.getDeeplinkMap() != null) {
            final String clickId = PushNotificationManager.INSTANCE.getDeeplinkMap().get("click_id");
            final String userId = PushNotificationManager.INSTANCE.getDeeplinkMap().get("user_id");
            final String courseId = PushNotificationManager.INSTANCE.getDeeplinkMap().get("course_id");
            final String screen = PushNotificationManager.INSTANCE.getDeeplinkMap().get("screen");

            // Either id triggers the click update. The journey screen opens only when the response
            // status is true, and it receives both values, either of which may be null.
            if (clickId != null || userId != null) {
                ContentManager.INSTANCE.updateClick(clickId, null, null, true, new ApiManager.ApiListener() {
                    @Override
                    public void success(JSONObject jsonObject, JSONArray jsonArray) {
                        try {
                            if (jsonObject.getBoolean("status")) {
                                Intent intent = new Intent();
                                intent.putExtra(JourneyHistoryActivity.PARAM_USER_ID, userId);
                                intent.putExtra(JourneyHistoryActivity.PARAM_CLICK_ID, clickId);
                                intent.setClass(MainActivity.this, JourneyHistoryActivity.class);
                                startActivity(intent);
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {

                    }
                });
            }

            // The course, click and screen keys are checked independently, so one link can start
            // several screens at once.
            if (courseId != null) {
                Intent intent = new Intent();
                intent.putExtra("PARAM_COURSE_ID", courseId);
                intent.setClass(MainActivity.this, DiscoverDetailActivity.class);
                startActivity(intent);
            }

            if (screen != null) {
                if (screen.equals("discover")) {
                    setSelectItem(1);
                } else if (screen.equals("journal")) {
                    setSelectItem(2);
                } else if (screen.equals("creator")) {
                    // No free check is made here: any user without trial or subscription goes to
                    // the journal tab.
                    if(!ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                        setSelectItem(2);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, CreatorActivity.class);
                        startActivity(intent);
                    }
                } else if (screen.equals("gratitude-candle")) {
                    setSelectItem(3);
                }
            }

            PushNotificationManager.INSTANCE.setDeeplinkMap(null);
        }

        // Hands this activity to the push manager. This runs after deep-link handling on every
        // creation.
        PushNotificationManager.INSTANCE.setMainActivity(MainActivity.this);

        // A file shared into the app from elsewhere opens the creator with its path. The path is
        // then cleared so the creator opens only once for it.
        if(ShareManager.INSTANCE.getIncomingFilePathFromOtherApps() != null) {
            Intent intent = new Intent();
            intent.putExtra(CreatorActivity.PARAM_IMAGE_PATH, ShareManager.INSTANCE.getIncomingFilePathFromOtherApps());
            intent.setClass(MainActivity.this, CreatorActivity.class);
            startActivity(intent);

            ShareManager.INSTANCE.setIncomingFilePathFromOtherApps(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // shareFile is null before any share, and the catch covers that case. deleteOnExit
            // only marks the file to be removed when the process's JVM exits.
            shareFile.deleteOnExit();
        } catch(Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {

        // On home, back uses the default behaviour. On tabs 1 to 3 it returns to home. On profile
        // it first pops the container's inner stack, so two entries take two presses before home.
        switch (viewPager.getCurrentItem()) {
            case 0:
                super.onBackPressed();
                break;

            case 1:
                setSelectItem(0);
                break;

            case 2:
                setSelectItem(0);
                break;

            case 3:
                setSelectItem(0);
                break;

            case 4:
                if (((ProfileContainerFragment) fragments[4]).getChildFragmentManager().getBackStackEntryCount() > 0) {
                    ((ProfileContainerFragment) fragments[4]).getChildFragmentManager().popBackStack();
                } else {
                    setSelectItem(0);
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A storage read grant removes the moment permission overlay and then continues what the
        // current tab needs: the candle tooltip on moment, or the image on profile.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION_MOMENT) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    ((MomentFragment) fragments[3]).removePermissionLayer();

                    if (viewPager.getCurrentItem() == 3) {
                        showCandleToolTip();
                    } else if (viewPager.getCurrentItem() == 4) {
                        ((ProfileContainerFragment) fragments[4]).setImage();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_WRITE_PERMISSION_MOMENT) {

        } else if (requestCode == REQUEST_SHARE_HOME) {

            // The permission is checked again instead of reading grantResults. A saved programmed
            // item is replayed through homeListener; otherwise HomeFragment shares the saved
            // position.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (shareCourseItem != null) {
                    homeListener.programmedItemClick(shareCourseItem, shareFriendPosition);
                } else {
                    ((HomeFragment) fragments[0]).shareFriend(shareFriendPosition);
                }
            }

        }

        // Runs after every request code. A camera grant opens the camera only while the profile
        // tab is showing.
        for (int i = 0; i < permissions.length; i++) {

            if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (viewPager.getCurrentItem() == 4) {
                    ((ProfileContainerFragment) fragments[4]).openCamera();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_RESULT_FIRST_RUN) {
            if (resultCode == RESULT_OK) {

                // Both extras default to 0. A result without them gives goal 0, which takes the
                // else branch, and day 0, which matches no case, so nothing happens.
                int goal = data.getIntExtra("ACTIVITY_RESULT_GOAL", 0);
                int day = data.getIntExtra("ACTIVITY_RESULT_DAY", 0);

                // Goal 1 returns to home and tells it which day and that it should scroll to the
                // tap-your-thanks item; any other goal chooses the next screen by day.
                if (goal == 1) {
                    setSelectItem(0);
                    ((HomeFragment) fragments[0]).setTapYourThanksGoalDay(day);
                    ((HomeFragment) fragments[0]).setShouldScrollToTapYouThx(true);
                } else {

                    Intent intent = new Intent();

                    switch (day) {

                        case 1:
                            // Day 1 logs a click and a view event, then opens a fixed course in
                            // the detail screen.
                            AnalyticsManager.INSTANCE.logEvent("CLICK_HOME_COURSE_EVENT", new String[][]{{"course_id", "a9ea7f34-cf34-11e9-86d1-6ad08ee0008f"}});
                            AnalyticsManager.INSTANCE.logEvent("VIEW_COURSE_EVENT", new String[][]{{"course_id", "a9ea7f34-cf34-11e9-86d1-6ad08ee0008f"}, {"from", "first_run_goal_course"}});
                            intent.putExtra("PARAM_COURSE_ID", "a9ea7f34-cf34-11e9-86d1-6ad08ee0008f");
                            intent.setClass(this, DiscoverDetailActivity.class);
                            startActivity(intent);
                            break;

                        case 2:
                            setSelectItem(3);
                            break;

                        case 3:
                            // Day 3 opens the journey history in public mode and records a
                            // first-run event through ContentManager.
                            intent.putExtra(JourneyHistoryActivity.PARAM_IS_PUBLIC, true);
                            intent.setClass(this, JourneyHistoryActivity.class);
                            startActivity(intent);
                            ContentManager.INSTANCE.addEvent("first_run", "item", "GOAL_OPEN_PUBLIC_JOURNAL_EVENT", null);
                            break;
                    }
                }
            }
        }

        // Camera captures pass null to setImage, while gallery picks below pass the chosen URI
        // from the result intent.
        if (requestCode == REQUEST_IMAGE_CAPTURE_PROFILE_SETTINGS) {
            if (resultCode == RESULT_OK) {
                ((ProfileContainerFragment) fragments[4]).setImage(null);
            }
        }

        if (requestCode == REQUEST_IMAGE_FROM_GALLERY_PROFILE_SETTINGS) {
            if (resultCode == RESULT_OK) {
                ((ProfileContainerFragment) fragments[4]).setImage(data.getData());
            }
        }

        // A successful moment result moves the pager to the journal tab.
        if (requestCode == ACTIVITY_RESULT_MOMENT) {
            if (resultCode == RESULT_OK) {
                setSelectItem(2);
            }
        }

    }

    /**
     * Wires the five bottom buttons. Discover, journal and profile also show their first-run
     * tooltip on the first tap.
     */
    private void setOnClicks() {
        menuHomeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectItem(0);
            }
        });

        menuDiscoverImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectItem(1);

                // Discovery tooltip: the flag is cleared before the overlay, so it is shown once.
                if (SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_DISCOVERY", true)) {
                    SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_DISCOVERY", false).commit();

                    MainToolTipsDiscoveryFragment mainToolTipsDiscoveryFragment = new MainToolTipsDiscoveryFragment();
                    getSupportFragmentManager().beginTransaction().replace(rootLayout.getId(), mainToolTipsDiscoveryFragment).commit();
                }
            }
        });

        menuJournalImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setSelectItem(2);

                // While the journal tooltip runs, the journal fragment shows tip 0, the cover view
                // sits over the screen, and each later tip index is passed to the journal
                // fragment.
                if (SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_JOURNAL", true)) {

                    MainToolTipsJournalFragment mainToolTipsJournalFragment = new MainToolTipsJournalFragment();
                    getSupportFragmentManager().beginTransaction().replace(rootLayout.getId(), mainToolTipsJournalFragment).commit();
                    mainToolTipsJournalFragment.setJournalFragment((JournalFragment) fragments[2]);

                    ((JournalFragment) fragments[2]).setVisibleTip(0);

                    coverView.setVisibility(View.VISIBLE);

                    mainToolTipsJournalFragment.setMainToolTipsJournalListener(new MainToolTipsJournalFragment.MainToolTipsJournalListener() {
                        @Override
                        public void onToolTipChange(int index) {

                            // Tip 1 scrolls the journal to its public section; tip 2 removes the
                            // cover.
                            if (index == 1) {
                                ((JournalFragment) fragments[2]).scrollToPublic();
                            } else if (index == 2) {
                                coverView.setVisibility(View.GONE);
                            }

                            ((JournalFragment) fragments[2]).setVisibleTip(index);
                        }
                    });

                } else {
                    ((JournalFragment) fragments[2]).scrollToBeginning();
                }
            }
        });

        menuMomentImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectItem(3);
            }
        });

        menuProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectItem(4);

                // Profile tooltip: the flag is cleared first, so it is shown once.
                if (SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_PROFILE", true)) {
                    SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_PROFILE", false).commit();

                    MainToolTipsProfileFragment mainToolTipsProfileFragment = new MainToolTipsProfileFragment();
                    getSupportFragmentManager().beginTransaction().replace(rootLayout.getId(), mainToolTipsProfileFragment).commit();
                }
            }
        });
    }

    /**
     * Expects i from 0 to 4. The pager moves first and imageButtons[i] is read afterwards, so any
     * other value throws once the page has changed. For example, setSelectItem(3) shows moment,
     * leaves only that button selected, resets the moment fragment and may show the candle
     * tooltip.
     */
    public void setSelectItem(int i) {
        viewPager.setCurrentItem(i);

        for (int s = 0; s < imageButtons.length; s++) {
            imageButtons[s].setSelected(false);
        }

        imageButtons[i].setSelected(true);

        switch (i) {
            case 0:
                ((HomeFragment) fragments[0]).loadData();
                AnalyticsManager.INSTANCE.logEvent("CLICK_TAB_EVENT", new String[][]{{"last_tab", "MenuHome"}});
                break;

            case 1:
                AnalyticsManager.INSTANCE.logEvent("CLICK_TAB_EVENT", new String[][]{{"last_tab", "MenuDiscover"}});
                break;

            case 2:
                AnalyticsManager.INSTANCE.logEvent("CLICK_TAB_EVENT", new String[][]{{"last_tab", "MenuJournal"}});

                // The journal loads its data here only when the stored flag reads false, and false
                // is also the result when the flag was never written.
                if(!SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_JOURNAL", false)) {
                    ((JournalFragment) fragments[2]).loadData();
                }

                break;

            case 3:
                AnalyticsManager.INSTANCE.logEvent("CLICK_TAB_EVENT", new String[][]{{"last_tab", "MenuMoment"}});
                ((MomentFragment) fragments[3]).reset();
                showCandleToolTip();
                break;

            case 4:
                AnalyticsManager.INSTANCE.logEvent("CLICK_TAB_EVENT", new String[][]{{"last_tab", "MenuSettings"}});
                ((ProfileContainerFragment) fragments[4]).loadData();
                AnalyticsManager.INSTANCE.logEvent("VIEW_PERSONAL_PROFILE_EVENT", null);
                break;
        }

        // Every tab switch, including one to profile itself, resets the profile container's inner
        // stacks once that fragment is attached.
        if (fragments[4].isAdded()) {
            ((ProfileContainerFragment) fragments[4]).resetFragmentStacks();
        }
    }

    private void goToTutorial() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, TutorialActivity.class);
        startActivity(intent);
    }

    /**
     * The candle tooltip appears once, and only when read storage permission is already granted.
     * Without the permission the flag stays true, so a later call can still show it.
     */
    private void showCandleToolTip() {
        if (SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_CANDLE", true)) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_CANDLE", false).commit();

                MainToolTipsCandleFragment mainToolTipsCandleFragment = new MainToolTipsCandleFragment();

                getSupportFragmentManager().beginTransaction().replace(rootLayout.getId(), mainToolTipsCandleFragment).commitAllowingStateLoss();
                mainToolTipsCandleFragment.setMomentFragment((MomentFragment) fragments[3]);
            }
        }
    }

    /**
     * May be called from another thread, so runOnUiThread posts the badge changes to the main
     * thread. A count of 0 hides its badge: sessions 3 with journals 0 shows "3" on home and hides
     * the journal badge.
     */
    public void updateSessionAndJournalFromPushNotification(final int sessions, final int journals) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (sessions == 0) {
                    menuHomeTextView.setVisibility(View.GONE);
                } else {
                    menuHomeTextView.setVisibility(View.VISIBLE);
                    menuHomeTextView.setText(sessions + "");
                }

                if (journals == 0) {
                    menuJournalTextView.setVisibility(View.GONE);
                } else {
                    menuJournalTextView.setVisibility(View.VISIBLE);
                    menuJournalTextView.setText(journals + "");
                }
            }
        });

    }

    /**
     * This stores the Home share list position to share after the write permission request
     * returns, and drops a stored programmed share item.
     */
    public void setShareFriendPosition(int shareFriendPosition) {
        this.shareFriendPosition = shareFriendPosition;
        this.shareCourseItem = null;
    }
}

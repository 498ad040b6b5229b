/*
 * Hosts a post composer with four modes (text, voice, photo and video), chosen from a ViewPager
 * whose page index is the mode number. setCurrentMode swaps one of three fragments into a holder
 * 200 ms later, and photo and video share one fragment instance. Overlay views (share bar, text
 * editor, sticker picker, location picker) hand their results to whichever fragment is current,
 * found by runtime type. On send, the composition is drawn to a bitmap and written to app-private
 * storage; for video, FFmpeg first lays that image over the recording. A key is then fetched from
 * the server and the file uploaded through TransferUtility. When the upload completes, the post is
 * made directly or the user is forwarded to CreatorRecipientActivity; voice posts upload two files
 * and proceed only once both keys are stored.
 */
package com.zenmerel.gthx.creator;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.android.volley.VolleyError;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AmazonS3Manager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.S3Presigned;
import com.zenmerel.gthx.utils.PopupUtil;
import com.zenmerel.gthx.views.CreatorDateView;
import com.zenmerel.gthx.views.CustomEditText;
import com.zenmerel.gthx.views.CustomTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorActivity extends FragmentActivity {

    /**
     * Intent extra keys read in onCreate. A non-null from-user id sends a finished upload to
     * addClick, which passes that id to the server.
     */
    public static String PARAM_FROM_USER_ID = "PARAM_FROM_USER_ID";
    /**
     * Read into isWorld, which addClick passes through unchanged.
     */
    public static String PARAM_IS_WORLD = "PARAM_IS_WORLD";
    /**
     * When this extra is present, photo mode opens on that image with the mode pager hidden, and
     * discarding from the share state finishes the activity instead of resetting the composer.
     */
    public static String PARAM_IMAGE_PATH = "PARAM_IMAGE_PATH";
    /**
     * Consulted only when no from-user id was given; true routes a finished upload to
     * addClickPublic instead of the recipient screen.
     */
    public static String PARAM_IS_PUBLIC = "PARAM_IS_PUBLIC";

    /**
     * Page labels whose index is the mode number used throughout: 0 text, 1 voice, 2 photo, 3
     * video. The length also sets the pager's offscreen limit, so all four tabs stay alive.
     */
    private static final String[] CREATOR_MODE_TYPES = new String[]{"WRITE", "VOICE", "PHOTO", "VIDEO"};

    private FrameLayout fragmentHolder;
    private LinearLayout bottomLinearLayout;
    private FrameLayout toolTipFragmentHolder;
    private ViewPager viewPager;
    private CreatorSelectionsPagerAdapter creatorSelectionsPagerAdapter;
    private ImageButton backImageButton;
    private CreatorDateView creatorDateView;

    /**
     * The fragment last chosen by the delayed runnable in setCurrentMode; every overlay callback
     * dispatches on its runtime type. Photo and video both store creatorImageVideoFragment here,
     * so only viewPager.getCurrentItem tells those two modes apart.
     */
    private Fragment currentFragment;
    private CreatorTextFragment creatorTextFragment;
    private CreatorAudioFragment creatorAudioFragment;
    private CreatorImageVideoFragment creatorImageVideoFragment;
    private CreatorShareView creatorShareView;

    private CreatorTextEditFrameLayoutView creatorTextEditFrameLayoutView;

    private CreatorStickerPickerView creatorStickerPickerView;

    private CreatorLocationPickerView creatorLocationPickerView;

    private String fromUserId;
    private boolean isWorld;
    private String imagePath;
    private boolean isPublic;
    /**
     * True once the send button is pressed; the save methods also store their argument here, so a
     * permission result can re-run the same save with the same intent, and the FFmpeg callback
     * reads it to decide whether to upload.
     */
    private boolean isSend;
    /**
     * Guards navigateToCreatorRecipientActivity so the recipient screen opens at most once per
     * resume; onResume clears it.
     */
    private boolean  isNavigatedToRecipient;

    /**
     * Request codes routed through onActivityResult and onRequestPermissionsResult; each value
     * must stay distinct from the others.
     */
    private static final int REQUEST_IMAGE_FROM_GALLERY = 1002;
    private static final int REQUEST_VIDEO_FROM_GALLERY = 1003;
    /**
     * Used only by saveOrSendVideoCreator's storage-permission request, while image and voice
     * saves use REQUEST_CODE_WRITE_PERMISSION.
     */
    private static final int REQUEST_CODE_SHARE_IMAGE = 1339;
    private static final int REQUEST_CODE_WRITE_PERMISSION = 1338;
    private static final int PERMISSION_REQUEST_LOCATION = 1337;
    private static final int REQUEST_CAMERA_PERMISSION = 2000;
    private static final int REQUEST_RECORD_CAMERA_PERMISSION = 2001;

    private LinearLayout uploadingLayout;
    private TextView uploadingTextView;
    private TextView uploadingTitleTextView;
    private CustomTextView progressTextView;

    /**
     * Filled in as each half of a voice post finishes uploading; the post is made only when both
     * keys are non-null, and onError clears both.
     */
    private String audioUploadS3ImageKey;
    private String audioUploadS3AudioKey;
    /**
     * Switches upload completion to the two-key voice path. It is set false only in onCreate, so
     * once true it stays true for this activity instance.
     */
    private boolean isAudioUpload;

    /**
     * Held in a field so the listener can remove itself after the first layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener viewPagerGlobalLayoutListener;

    /**
     * Waiting messages for the upload overlay; one is chosen per activity instance.
     */
    public static final String[] SAVING_MESSAGES = new String[] {
            "While you wait, a small reminder: Gratitude looks good on you.",
            "Appreciate you – and, right now, your patience!",
            "Patience, O Grateful One…",
            "Don’t mind us, just loading up on more gratitude.",
            "Us: Feeling the effects of gratitude is instant!\nOur loading screen: \uD83D\uDE43",
            "Hold please, we’re putting more of that gorgeous gratitude out in the world.",
            "“Gratitude helps everyone s l o w  d o w n, and I’m no different.”\n---our loading screen, sometimes",
            "“Sometimes the most important thing in a whole day is the rest we take between two deep breaths.”\n– Etty Hillesum, author"
    };

    /**
     * Chosen once in onCreate, so every progress update in this instance shows the same message.
     */
    private int uploadMessageRandomNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.creator_activity);

        fragmentHolder = (FrameLayout) findViewById(R.id.fragmentHolder);
        backImageButton = (ImageButton) findViewById(R.id.backImageButton);
        creatorDateView = (CreatorDateView) findViewById(R.id.creatorDateView);
        bottomLinearLayout = (LinearLayout) findViewById(R.id.bottomLinearLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        creatorShareView = (CreatorShareView) findViewById(R.id.creatorShareView);
        creatorTextEditFrameLayoutView = (CreatorTextEditFrameLayoutView) findViewById(R.id.creatorTextEditView);
        creatorStickerPickerView = (CreatorStickerPickerView) findViewById(R.id.creatorStickerPickerView);
        creatorLocationPickerView = (CreatorLocationPickerView) findViewById(R.id.creatorLocationPickerView);
        uploadingLayout = (LinearLayout) findViewById(R.id.uploadingLayout);
        uploadingTextView = (TextView) findViewById(R.id.uploadingTextView);
        uploadingTitleTextView = (TextView) findViewById(R.id.uploadingTitleTextView);
        progressTextView = (CustomTextView) findViewById(R.id.progressTextView);
        toolTipFragmentHolder = (FrameLayout) findViewById(R.id.toolTipFragmentHolder);

        // Init
        creatorDateView.update(ProfileManager.INSTANCE.getCurrentUser().userId, null, Calendar.getInstance().getTimeInMillis());
        // The overlay stays hidden until showUploadingProgress receives a positive current value.
        uploadingLayout.setVisibility(View.GONE);

        // A missing string extra yields null and a missing boolean falls back to false, so a plain
        // launch composes a non-public post that goes through the recipient screen.
        fromUserId = getIntent().getStringExtra(PARAM_FROM_USER_ID);
        isWorld = getIntent().getBooleanExtra(PARAM_IS_WORLD, false);
        imagePath = getIntent().getStringExtra(PARAM_IMAGE_PATH);
        isPublic = getIntent().getBooleanExtra(PARAM_IS_PUBLIC, false);
        isAudioUpload = false;
        isSend = false;

        // nextInt(n) returns 0 to n-1; with eight messages the index is 0 to 7, always a valid
        // array index.
        uploadMessageRandomNumber = new Random().nextInt(SAVING_MESSAGES.length);

        creatorStickerPickerView.setVisibility(View.GONE);
        // Any pick or close hides the picker. A chosen sticker goes to the current fragment, and
        // voice mode drops it.
        creatorStickerPickerView.setCreatorStickerPickerListener(new CreatorStickerPickerView.CreatorStickerPickerListener() {
            @Override
            public void onCloseImageClick() {
                creatorStickerPickerView.setVisibility(View.GONE);
            }

            @Override
            public void onStickerSelected(String selectedSticker) {
                creatorStickerPickerView.setVisibility(View.GONE);

                // Both photo and video mode land on the image/video branch, because they share one
                // fragment instance.
                if(currentFragment instanceof CreatorTextFragment){
                    creatorTextFragment.addSticker(selectedSticker);
                } else if(currentFragment instanceof CreatorAudioFragment){

                } else if(currentFragment instanceof CreatorImageVideoFragment){
                    creatorImageVideoFragment.addSticker(selectedSticker);
                }

            }
        });

        creatorLocationPickerView.setVisibility(View.GONE);
        creatorLocationPickerView.setCreatorLocationPickerListener(new CreatorLocationPickerView.CreatorLocationPickerListener() {
            // The answer arrives in onRequestPermissionsResult under PERMISSION_REQUEST_LOCATION,
            // which fetches the location only when it is granted.
            @Override
            public void onRequestLocationPermission() {
                // Request location permission
                ActivityCompat.requestPermissions(CreatorActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
            }

            @Override
            public void onCloseImageClick() {
                creatorLocationPickerView.setVisibility(View.GONE);
            }

            @Override
            public void onLocationSelected(String locationText) {
                // Add location text to fragment
                creatorLocationPickerView.setVisibility(View.GONE);

                if(currentFragment instanceof CreatorTextFragment){
                    creatorTextFragment.addLocation(locationText);
                } else if(currentFragment instanceof CreatorAudioFragment){

                } else if(currentFragment instanceof CreatorImageVideoFragment){
                    creatorImageVideoFragment.addLocation(locationText);
                }

                // Closes any soft keyboard left open while picking, using the picker's window
                // token.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(creatorLocationPickerView.getWindowToken(), 0);
            }
        });

        // Init Fragments
        creatorTextFragment = new CreatorTextFragment();
        // The text fragment's callbacks forward to the activity's shared handlers, so dragging and
        // editing behave the same in every mode.
        creatorTextFragment.setCreatorTextListener(new CreatorTextFragment.CreatorTextListener() {
            @Override
            public void shouldShowTextEditView(CustomTextView customTextView) {
                CreatorActivity.this.shouldShowTextEditView(customTextView);
            }

            @Override
            public void nextButtonOnClick() {
                // Passing true lets the one-time share tooltip appear; showTextShare then
                // configures the share bar for text posts.
                CreatorActivity.this.nextButtonOnClick(true);
                creatorShareView.showTextShare();
            }

            @Override
            public void onDragging(View view, int x, int y)
            {
                CreatorActivity.this.onDragging(view, x, y);
            }

            @Override
            public void onDragStop(View view, int x, int y) {
                CreatorActivity.this.onDraggingStop(view, x, y);
            }
        });

        creatorAudioFragment = new CreatorAudioFragment();
        // Voice mode only reports its next button, which enters the share state with the audio
        // variant of the share bar.
        creatorAudioFragment.setCreatorAudioListener(new CreatorAudioFragment.CreatorAudioListener() {
            @Override
            public void nextButtonOnClick() {
                CreatorActivity.this.nextButtonOnClick(true);
                creatorShareView.showAudioShare();
            }
        });

        creatorImageVideoFragment = new CreatorImageVideoFragment();
        // One listener serves both photo and video mode, so most callbacks check the pager
        // position to tell them apart.
        creatorImageVideoFragment.setCreatorImageVideoListener(new CreatorImageVideoFragment.CreatorImageVideoListener() {

            @Override
            public void onCreate() {
                // Position 2 opens the still-photo view and position 3 the recorder; any other
                // position leaves the fragment as it is.
                if(viewPager.getCurrentItem() == 2) {
                    // Image
                    creatorImageVideoFragment.showRecordView(false);
                } else if(viewPager.getCurrentItem() == 3){
                    // Video
                    creatorImageVideoFragment.showRecordView(true);

                }
            }

            @Override
            public void albumButtonPressed() {
                // Photo mode opens an ACTION_GET_CONTENT chooser for images, and video mode an
                // ACTION_PICK chooser over the media store's videos. Either result comes back
                // through onActivityResult.
                if(viewPager.getCurrentItem() == 2) {
                    // Image
                    Intent imageIntent = new Intent();
                    imageIntent.setType("image/*");
                    imageIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(imageIntent, "Select a Picture"),
                            REQUEST_IMAGE_FROM_GALLERY);
                } else if(viewPager.getCurrentItem() == 3){
                    // Video
                    Intent videoInent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(videoInent, "Select a Video"),
                            REQUEST_VIDEO_FROM_GALLERY);
                }
            }

            @Override
            public void shouldShowTextEditView(CustomTextView customTextView) {
                CreatorActivity.this.shouldShowTextEditView(customTextView);
            }

            @Override
            public void nextButtonOnClick() {
                // Enters the share state without the tooltip, then hideTemporarily adjusts the
                // share bar.
                CreatorActivity.this.nextButtonOnClick(false);
                creatorShareView.hideTemporarily();

            }

            @Override
            public void onDragging(View view, int x, int y)
            {
                CreatorActivity.this.onDragging(view, x, y);
            }

            @Override
            public void onDragStop(View view, int x, int y) {
                CreatorActivity.this.onDraggingStop(view, x, y);
            }

            @Override
            public void requestPermissionCamera() {
                // If granted, onRequestPermissionsResult re-attaches this fragment through
                // updateCameraVideoPermission.
                ActivityCompat.requestPermissions(CreatorActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }

            @Override
            public void requestPermissionMicrophone() {
                // The microphone request uses its own code, but the result is handled exactly like
                // the camera one.
                ActivityCompat.requestPermissions(CreatorActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_CAMERA_PERMISSION);
            }

            @Override
            public void showToolTip() {
                // A missing key reads as true; the flag is written false before the tooltip is
                // shown, so it appears only once while the preferences keep the key.
                boolean isFirstRunCreator = SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_CREATOR", true);
                if(isFirstRunCreator){
                    // commit() writes the preference synchronously, so a quick restart still sees
                    // the flag as cleared.
                    SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_CREATOR", false).commit();
                    CreatorToolTipsFragment creatorToolTipsFragment = new CreatorToolTipsFragment();
                    getSupportFragmentManager().beginTransaction().replace(toolTipFragmentHolder.getId(), creatorToolTipsFragment).commit();
                }
            }

            @Override
            public void showCreatorShareViewButton(boolean shouldShow) {
                // A false argument changes nothing. The share-bar update is posted through
                // runOnUiThread, so it runs on the UI thread whichever thread calls this.
                if(shouldShow){
                    CreatorActivity.this.nextButtonOnClick(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            creatorShareView.showVideoShare();
                        }
                    });
                }
            }
        });

        creatorSelectionsPagerAdapter = new CreatorSelectionsPagerAdapter(this, CREATOR_MODE_TYPES);

        viewPager.setAdapter(creatorSelectionsPagerAdapter);
        viewPager.setClipToPadding(false);
        // With the limit equal to the page count, all four tab views are kept instead of recreated
        // while swiping.
        viewPager.setOffscreenPageLimit(CREATOR_MODE_TYPES.length);
        // The pager's width is only known after layout, so padding is set here. With a width of
        // 1080 px and density 3, pageWidth is 90 and each side gets 540 - 90 = 450 px, leaving a
        // centred 180 px strip for the selected tab.
        viewPagerGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int containerWidth = viewPager.getWidth();
                int pageWidth = (int)(30 * Resources.getSystem().getDisplayMetrics().density);
                int sidePadding = (containerWidth / 2) - pageWidth;
                viewPager.setPadding(sidePadding, 0, sidePadding, 0);
                // Removing the listener makes the padding a one-time step; otherwise every later
                // layout pass would run it again.
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(viewPagerGlobalLayoutListener);
            }
        };
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(viewPagerGlobalLayoutListener);


        // Tapping a tab only scrolls the pager; the mode switch happens through onPageSelected.
        creatorSelectionsPagerAdapter.setCreatorSelectionsPagerListener(new CreatorSelectionsPagerAdapter.CreatorSelectionsPagerListener() {
            @Override
            public void onClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // forceRemove is false, so a tab change never inserts the dummy fragment first.
                setCurrentMode(position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Set Default State
        currentMode = 2;
        viewPager.setCurrentItem(2);
        // Photo mode is the default. The fragment swap itself runs 200 ms later from the runnable
        // in setCurrentMode.
        setCurrentMode(currentMode, false);

        // The image path goes into the fragment's arguments before the delayed transaction
        // attaches it. INVISIBLE keeps the pager's space in the layout but leaves no tab to tap.
        if(imagePath != null){
            Bundle args = new Bundle();
            args.putString(CreatorImageVideoFragment.PARAM_IMAGE_PATH, imagePath);
            creatorImageVideoFragment.setArguments(args);

            currentMode = 2;
            viewPager.setVisibility(View.INVISIBLE);
            viewPager.setCurrentItem(currentMode);

            setCurrentMode(currentMode, false);
        }

        // Hide overlays
        creatorShareView.setVisibility(View.GONE);
        // Share-bar actions open the overlays and start the save-and-upload flow.
        creatorShareView.setCreatorShareListener(new CreatorShareView.CreatorShareListener() {
            @Override
            public void addLocationOnClick() {
                // Start location picker
                creatorLocationPickerView.setVisibility(View.VISIBLE);
                creatorLocationPickerView.getLocation();
                CreatorActivity.this.hideAllUi();

            }

            @Override
            public void addTextOnClick() {
                // Start edit text
                backImageButton.setVisibility(View.GONE);
                // A null text view makes the editor start a new text rather than edit an existing
                // one; the done button and colour picker are shown because the share bar is
                // visible.
                creatorTextEditFrameLayoutView.setVisibility(View.VISIBLE);
                creatorTextEditFrameLayoutView.setShowDoneButton(true);
                creatorTextEditFrameLayoutView.showColorPicker(true);
                creatorTextEditFrameLayoutView.setTapToTypeEditText(null);
                creatorDateView.setVisibility(View.GONE);

                CreatorActivity.this.hideAllUi();
            }

            @Override
            public void addStickerOnClick() {
                // Start sticker picker
                if(creatorStickerPickerView.getVisibility() == View.VISIBLE){
                    creatorStickerPickerView.setVisibility(View.GONE);
                } else {
                    creatorStickerPickerView.setVisibility(View.VISIBLE);
                }

                CreatorActivity.this.hideAllUi();
            }

            @Override
            public void toggleSoundOnClick(boolean isPlaying) {
                // Only voice mode reacts to the sound toggle.
                if(currentFragment instanceof CreatorAudioFragment) {
                    creatorAudioFragment.toggleSound(isPlaying);
                }

                CreatorActivity.this.hideAllUi();
            }

            @Override
            public void sendOnClick() {
                // isSend is set before any save starts, so a storage-permission prompt raised by
                // the save still remembers that this was a send.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isSend = true;
                        // A zero value writes "0%" but leaves the overlay hidden; it appears with
                        // the first positive progress report.
                        showUploadingProgress(0f, 100f, "");
                        if(currentFragment instanceof CreatorTextFragment){
                            saveOrSendImageCreator(isSend, "write");
                        } else if(currentFragment instanceof CreatorAudioFragment){

                            // The flag is set before either upload starts, so both completions
                            // take the two-key path. The voice post uploads a snapshot image and a
                            // copy of the recording in parallel.
                            isAudioUpload = true;

                            saveOrSendImageCreator(isSend, "audio");
                            saveOrSendAudioCreator(isSend);
                        } else if(currentFragment instanceof CreatorImageVideoFragment){
                            // A taken still photo uploads as an image; otherwise the recorded
                            // video is merged with the overlay through FFmpeg.
                            if(creatorImageVideoFragment.isPictureTaken()) {
                                saveOrSendImageCreator(isSend, "photo");
                            } else {
                                saveOrSendVideoCreator(isSend);
                            }
                        }
                    }
                });

                CreatorActivity.this.hideAllUi();
            }

            @Override
            public void saveOnClick() {

            }
        });

        creatorTextEditFrameLayoutView.setKeyboardListener(this);
        creatorTextEditFrameLayoutView.setCreatorTextEditListener(new CreatorTextEditFrameLayoutView.CreatorTextEditListener() {
            // Restores the back button and date header, then routes the edited text according to
            // whether the share bar is showing and whether an existing text was being edited.
            @Override
            public void tapEditTextDone(CustomEditText customEditText, boolean isNew) {
                // Close edit text
                backImageButton.setVisibility(View.VISIBLE);
                creatorDateView.setVisibility(View.VISIBLE);
                creatorTextEditFrameLayoutView.setVisibility(View.GONE);

                if(creatorShareView.getVisibility() == View.VISIBLE){
                    // Share view present
                    if(creatorTextEditFrameLayoutView.isEditMode()){
                        if(currentFragment instanceof CreatorTextFragment){
                            creatorTextFragment.setTapToTypeCustomTextView(customEditText, isNew);
                        } else if(currentFragment instanceof CreatorAudioFragment){
                            creatorAudioFragment.setTapToTypeCustomTextView(customEditText);
                        } else if(currentFragment instanceof CreatorImageVideoFragment){
                            creatorImageVideoFragment.setTapToTypeCustomTextView(customEditText);
                        }
                    } else {
                        if(!customEditText.getText().toString().isEmpty()) {
                            if(currentFragment instanceof CreatorTextFragment){
                                creatorTextFragment.addText(customEditText);
                            } else if(currentFragment instanceof CreatorAudioFragment){

                            } else if(currentFragment instanceof CreatorImageVideoFragment){
                                creatorImageVideoFragment.addText(customEditText);
                            }
                        }
                    }

                } else {
                    // Share view not present
                    if(currentFragment instanceof CreatorTextFragment){
                        creatorTextFragment.setTapToTypeCustomTextView(customEditText, isNew);
                    } else if(currentFragment instanceof CreatorAudioFragment){

                    } else if(currentFragment instanceof CreatorImageVideoFragment){
                        creatorImageVideoFragment.setTapToTypeCustomTextView(customEditText);
                    }
                }

                // A null view just hides the delete target without checking for a drop.
                CreatorActivity.this.onDraggingStop(null,  -1, -1);
                CreatorActivity.this.hideAllUi();
            }

            @Override
            public void onDismiss() {
                CreatorActivity.this.hideAllUi();
            }
        });

        // Set Onclicks
        setOnClicks();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attaches the current mode's fragment through the dummy swap, except in the share
        // state, where re-attaching would lose the composition on screen.
        if(creatorShareView.getVisibility() != View.VISIBLE){
            setCurrentMode(currentMode, true);
        }
        // Cleared so that an upload finishing after a return to this screen can open the recipient
        // screen again.
        isNavigatedToRecipient = false;
        CreatorActivity.this.hideAllUi();
    }

    /**
     * Removing the fragment and re-adding it 200 ms later recreates its view, so the camera setup
     * runs again with the newly granted permission.
     */
    private void updateCameraVideoPermission(){
        // Remove the camera fragment and add it back after a short delay
        getSupportFragmentManager().beginTransaction().remove(creatorImageVideoFragment).commit();

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction().replace(fragmentHolder.getId(), creatorImageVideoFragment).commit();
            }
        };
        handler.postDelayed(runnable, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION: {
                // An empty results array counts as denied, and so does a first entry that is not
                // PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    creatorLocationPickerView.getLocation();
                }
                break;
            }
            case REQUEST_CODE_WRITE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A taken still photo wins regardless of mode. For voice only the image save
                    // is repeated, because the audio copy needs no storage permission and its
                    // upload started with the send.
                    if(creatorImageVideoFragment.isPictureTaken()) {
                        saveOrSendImageCreator(isSend, "photo");
                    } else if(currentFragment instanceof CreatorAudioFragment){
                        // The audio upload already started with the send: only the image waited.
                        isAudioUpload = true;
                        saveOrSendImageCreator(isSend, "audio");
                    } else if(currentFragment instanceof CreatorImageVideoFragment) {
                        saveOrSendVideoCreator(isSend);
                    } else if(currentFragment instanceof CreatorTextFragment){
                        saveOrSendImageCreator(isSend, "write");
                    }

                }
                break;
            }
            case REQUEST_CODE_SHARE_IMAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This code is raised only by the video save, yet a taken still photo is still
                    // checked first and saved as a photo.
                    if(creatorImageVideoFragment.isPictureTaken()) {
                        saveOrSendImageCreator(isSend, "photo");
                    } else {
                        saveOrSendVideoCreator(isSend);
                    }
                }
                break;
            }
            case REQUEST_CAMERA_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allowed permission
                    updateCameraVideoPermission();
                }
                break;
            }
            case REQUEST_RECORD_CAMERA_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allowed permission
                    updateCameraVideoPermission();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image becomes the background and the composer jumps straight to the share state
        // with the video variant of the share bar. Any exception only prints a stack trace and
        // leaves the screen as it was.
        if (requestCode == REQUEST_IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {
            try {
                creatorImageVideoFragment.addBackgroundImageFromCamera(data.getData(),null);
                creatorImageVideoFragment.setBottomLinearLayoutVisibility(View.GONE);
                nextButtonOnClick(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        creatorShareView.showVideoShare();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_VIDEO_FROM_GALLERY && resultCode == RESULT_OK) {
            // The picked video's URI goes to the fragment; a cancelled pick (resultCode not
            // RESULT_OK) does nothing.
            creatorImageVideoFragment.setVideoFromCamera(data.getData());
        }
    }

    private void setOnClicks(){
        // Back image button
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside the share state, back behaves as the system back; inside it, a
                // "Discard?" confirmation comes first.
                if(creatorShareView.getVisibility() == View.GONE){
                    CreatorActivity.this.onBackPressed();
                } else {
                    PopupUtil.showPopup(CreatorActivity.this, "Discard?", "", "OK", "Cancel", false, new PopupUtil.OkActionListener() {
                        @Override
                        public void okAction() {
                            // Without a preset image, discarding resets every overlay and the
                            // current fragment and re-attaches it through the dummy swap; with a
                            // preset image, there is no empty composer to return to, so the
                            // activity finishes.
                            if(imagePath == null) {
                                backImageButton.setImageResource(R.drawable.icon_arrow_left);
                                creatorShareView.setVisibility(View.GONE);
                                creatorLocationPickerView.setVisibility(View.GONE);
                                creatorTextEditFrameLayoutView.setVisibility(View.GONE);
                                creatorStickerPickerView.setVisibility(View.GONE);
                                bottomLinearLayout.setVisibility(View.VISIBLE);
                                if (currentFragment instanceof CreatorTextFragment) {
                                    creatorTextFragment.setBottomFrameLayoutVisibility(View.VISIBLE);
                                } else if (currentFragment instanceof CreatorAudioFragment) {
                                    creatorAudioFragment.setBottomFrameLayoutVisibility(View.VISIBLE);
                                    creatorAudioFragment.reset();
                                } else if (currentFragment instanceof CreatorImageVideoFragment) {
                                    creatorImageVideoFragment.setBottomLinearLayoutVisibility(View.VISIBLE);
                                    creatorImageVideoFragment.reset();

                                }
                                setCurrentMode(currentMode, true);
                                CreatorActivity.this.hideAllUi();
                            } else {
                                finish();
                            }

                        }
                    }, new PopupUtil.CancelActionListener() {
                        @Override
                        public void cancelAction() {

                        }
                    });
                }

            }
        });
    }

    /**
     * The done button and colour picker appear only in the share state; before it, the editor
     * works without them.
     */
    private void shouldShowTextEditView(CustomTextView customTextView){
        backImageButton.setVisibility(View.GONE);
        creatorDateView.setVisibility(View.GONE);
        creatorTextEditFrameLayoutView.setVisibility(View.VISIBLE);
        if(creatorShareView.getVisibility() == View.VISIBLE){
            creatorTextEditFrameLayoutView.setShowDoneButton(true);
            creatorTextEditFrameLayoutView.showColorPicker(true);
        } else {
            creatorTextEditFrameLayoutView.setShowDoneButton(false);
            creatorTextEditFrameLayoutView.showColorPicker(false);
        }
        creatorTextEditFrameLayoutView.setTapToTypeEditText(customTextView);
        CreatorActivity.this.hideAllUi();
    }

    /**
     * Enters the share state, and the back icon turns into a close icon. Because the share bar is
     * now visible, the back button will ask before discarding.
     */
    private void nextButtonOnClick(boolean showShareToolTip){
        backImageButton.setImageResource(R.drawable.icon_close_x);
        creatorShareView.setVisibility(View.VISIBLE);
        bottomLinearLayout.setVisibility(View.GONE);

        // Called with a null view so the delete target is hidden and nothing is deleted.
        onDraggingStop(null, -1, -1);

        // Uses its own first-run key, separate from the creator tooltip's, so each tooltip is
        // shown once on its own.
        boolean isFirstRunCreator = SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_CREATOR_SHARE", true);
        if(isFirstRunCreator && showShareToolTip){
            SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_CREATOR_SHARE", false).commit();
            CreatorShareToolTipsFragment creatorShareToolTipsFragment = new CreatorShareToolTipsFragment();
            getSupportFragmentManager().beginTransaction().replace(toolTipFragmentHolder.getId(), creatorShareToolTipsFragment).commit();
        }
        CreatorActivity.this.hideAllUi();
    }

    /**
     * While an item is dragged the delete target is shown, and the share bar gets the view and its
     * coordinates to decide on vibration.
     */
    private void onDragging(View view, int x, int y) {
        creatorShareView.toggleDeleteImageView(true);
        creatorShareView.shouldVibrate(view, x, y);
        CreatorActivity.this.hideAllUi();
    }

    private void onDraggingStop(View view, int x, int y) {
        creatorShareView.toggleDeleteImageView(false);

        // Check if dropped on the delete image
        if(view != null) {
            // A drop inside the delete target removes the view from the current fragment; voice
            // mode has no draggable items to remove.
            if (creatorShareView.isInsideDeleteImageView(view, x, y)) {
                if (currentFragment instanceof CreatorTextFragment) {
                    creatorTextFragment.deleteView(view);
                } else if (currentFragment instanceof CreatorAudioFragment) {

                } else if (currentFragment instanceof CreatorImageVideoFragment) {
                    creatorImageVideoFragment.deleteView(view);
                }
            }
        }

        CreatorActivity.this.hideAllUi();
    }

    /**
     * Mode number 0 to 3, matching the pager positions and CREATOR_MODE_TYPES.
     */
    private int currentMode;

    /**
     * The tab highlight changes at once, but the fragment swap is posted 200 ms later. The
     * runnable reads the field currentMode when it runs, not the argument, so if mode 1 and then
     * mode 3 are set within 200 ms, both runnables attach the video view.
     */
    private void setCurrentMode(int mode, boolean forceRemove) {
        currentMode = mode;
        creatorSelectionsPagerAdapter.setSelectedIndex(currentMode);
        creatorSelectionsPagerAdapter.notifyDataSetChanged();


        // Clear fragment
        if(forceRemove) {
            // The dummy replaces whatever is shown first, so the delayed transaction re-adds the
            // mode's fragment and rebuilds its view instead of replacing it with itself.
            getSupportFragmentManager().beginTransaction().replace(fragmentHolder.getId(), new CreatorDummyFragment()).commit();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Set new fragment
                switch(currentMode) {
                    case 0:
                        currentFragment = creatorTextFragment;
                        getSupportFragmentManager().beginTransaction().replace(fragmentHolder.getId(), creatorTextFragment).commit();
                        break;
                    case 1:
                        currentFragment = creatorAudioFragment;
                        getSupportFragmentManager().beginTransaction().replace(fragmentHolder.getId(), creatorAudioFragment).commit();
                        break;
                    case 2:
                        currentFragment = creatorImageVideoFragment;
                        // Any exception from showRecordView is ignored, and the fragment is
                        // attached either way.
                        try {
                            creatorImageVideoFragment.showRecordView(false);
                        } catch (Exception e){

                        }
                        getSupportFragmentManager().beginTransaction().replace(fragmentHolder.getId(), creatorImageVideoFragment).commit();
                        break;
                    case 3:
                        currentFragment = creatorImageVideoFragment;
                        try {
                            creatorImageVideoFragment.showRecordView(true);
                        } catch (Exception e){

                        }
                        getSupportFragmentManager().beginTransaction().replace(fragmentHolder.getId(), creatorImageVideoFragment).commit();
                        break;
                }
            }
        };
        // Posting on the holder view runs the swap on the UI thread after the delay.
        fragmentHolder.postDelayed(runnable, 200);


    }

    /**
     * Without storage permission this only asks for it and returns; onRequestPermissionsResult
     * repeats the save with the stored isSend and a mode-derived analytic value. createPath
     * travels unchanged to the upload as its analytic value.
     */
    private void saveOrSendImageCreator(boolean isSend, String createPath){

        this.isSend = isSend;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_WRITE_PERMISSION);
        } else {
            // The snapshot source is the current fragment's container, the layer holding the
            // background and the added items.
            FrameLayout saveView = null;

            if(currentFragment instanceof CreatorTextFragment){
                saveView = creatorTextFragment.getContainerLayout();
            } else if(currentFragment instanceof CreatorAudioFragment){
                saveView = creatorAudioFragment.getContainerLayout();
            } else if(currentFragment instanceof CreatorImageVideoFragment){
                saveView = creatorImageVideoFragment.getContainerLayout();
            }

            // The background is drawn first (white when the view has none), then the view on top.
            // ARGB_8888 takes 4 bytes per pixel, so a 1080 x 1920 container needs about 8.3 MB.
            Bitmap bitmap = Bitmap.createBitmap(saveView.getWidth(),
                    saveView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable bgDrawable = saveView.getBackground();
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else{
                canvas.drawColor(Color.WHITE);
            }
            saveView.draw(canvas);

            // getDir returns an app-private directory and creates it if it does not exist.
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("gThx", Context.MODE_PRIVATE);
            // A random UUID name keeps repeated saves from overwriting one another.
            String imageFileName =  UUID.randomUUID().toString();
            File mypath =new File(directory, imageFileName + ".jpg");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // The "Saved!" toast appears only for a plain save, never during a send.
                if(!isSend) {
                    Toast.makeText(this, "Saved!", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A file that could not be written is not uploaded.
                Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                // The finally block still closes the stream before this return takes effect, and
                // no upload starts.
                return;
            } finally {
                try {
                    fos.close();
                }catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // The file always uploads with type "image"; the caller's path value ("write", "audio"
            // or "photo") is passed along as the analytic value.
            if(isSend){
                uploadToS3("image", mypath, createPath);
            }
        }
    }

    /**
     * Copies the recording into the private directory under its own file name, then uploads the
     * copy with type "audio" and analytic value "voice". Any exception is swallowed without a
     * message.
     */
    private void saveOrSendAudioCreator(boolean isSend){
        isAudioUpload = true;

        this.isSend = isSend;
        String imageFileName =  creatorAudioFragment.getAudioFile().getName();
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("gThx", Context.MODE_PRIVATE);
        File mypath =new File(directory, imageFileName);
        try {
            // createNewFile returns false when the file already exists, and the FileOutputStream
            // below then overwrites it.
            mypath.createNewFile();
            FileChannel inChannel = null;

            FileChannel outChannel = null;
            try
            {
                inChannel = new FileInputStream(creatorAudioFragment.getAudioFile()).getChannel();

                outChannel = new FileOutputStream(mypath).getChannel();
                // Copies inChannel.size() bytes starting at position 0, meaning the whole
                // recording.
                outChannel.transferFrom(inChannel, 0L, inChannel.size());

            }
            finally
            {
                if (inChannel != null)
                    inChannel.close();

                if (outChannel != null)
                    outChannel.close();

                // The upload starts from the finally block, after both channels are closed.
                if(isSend){
                    uploadToS3("audio", mypath, "voice");
                }
            }
        } catch (Exception e){

        }
    }

    /**
     * Like the image save, this asks for storage permission first and is repeated from
     * onRequestPermissionsResult. Otherwise it freezes the video, renders the overlay to a PNG and
     * has FFmpeg lay it over the recording.
     */
    private void saveOrSendVideoCreator(boolean isSend){

        this.isSend = isSend;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_SHARE_IMAGE);
        } else {
            creatorImageVideoFragment.pauseVideo();
            FrameLayout saveView = creatorImageVideoFragment.getContainerLayout();

            Bitmap bitmap = Bitmap.createBitmap(saveView.getWidth(),
                    saveView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable bgDrawable = saveView.getBackground();
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else{
                canvas.drawColor(Color.WHITE);
            }
            saveView.draw(canvas);

            // getRealSize includes the system bars. A 1080 x 2000 container is stretched to a 1080
            // x 2340 display, so the overlay matches the full-screen frame.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);

            bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);

            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("gThx", Context.MODE_PRIVATE);
            String imageFileName =  UUID.randomUUID().toString();
            File mypath =new File(directory, imageFileName + ".png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String videoFileName =  UUID.randomUUID().toString();
            // The merged output goes to the external cache directory under a fresh UUID name.
            File videoFilePath =new File(getExternalCacheDir(), videoFileName + ".mp4");

            String cameraPath = "";
            String imagePath = "";
            String exportPath = "";
            // Resolving the paths first means that a failure to get the camera file shows a toast
            // and stops before FFmpeg starts.
            try {
                cameraPath = creatorImageVideoFragment.getCameraFile().getAbsolutePath();
                imagePath = mypath.getAbsolutePath();
                exportPath = videoFilePath.getAbsolutePath();

            } catch (Exception e){
                Toast.makeText(this, "Something went wrong with processing your video. Please try again.", Toast.LENGTH_LONG).show();
                return;
            }

            // The callback is global to the FFmpeg library and reports progress as processed time
            // over the video length. The division is integer before widening to double: 4999 ms of
            // a 9000 ms video gives 55, not 55.5.
            Config.enableStatisticsCallback(new StatisticsCallback() {
                @Override
                public void apply(Statistics statistics) {
                    long videoTimeToExport = creatorImageVideoFragment.getVideoLength();
                    Log.d("FFMPEG-TIGER", "getTime = " + statistics.getTime() + " | timeToExportInMillis = " + videoTimeToExport);
                    double progressPercentage = statistics.getTime() * 100 / videoTimeToExport;
                    showUploadingProgress(progressPercentage, 100, "Preparing for upload");
                }
            });

            // This writes "0%" without showing the overlay; the first positive statistics update
            // reveals it.
            showUploadingProgress(0, 100, "Preparing for upload");

            // Overlay the rendered image centered on top of the recorded video
            FFmpeg.executeAsync("-i " + creatorImageVideoFragment.getCameraFile().getAbsolutePath() + " -i " + mypath.getAbsolutePath() + " -filter_complex overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2 -codec:a copy " + videoFilePath.getAbsolutePath(),  new ExecuteCallback() {

                // The filter centres the image on the video: x = (main_w - overlay_w) / 2, so a
                // 1080-wide overlay on a 1080-wide video lands at x 0. "-codec:a copy" keeps the
                // audio stream without re-encoding.
                @Override
                public void apply(long executionId, int returnCode) {
                    // Only a successful run with isSend uploads the merged file, as type "video".
                    // A cancel or failure is only logged, and the overlay keeps its last state.
                    Log.d("FFMPEG-TIGER", "execute - " + returnCode);
                    if (returnCode == Config.RETURN_CODE_SUCCESS) {
                        Log.i("mobile-ffmpeg", "Async command execution completed successfully.");
                        if(isSend){
                            showUploadingProgress(100f, 100f, "Preparing for upload");
                            uploadToS3("video", videoFilePath, "video");
                        } else {
                            showUploadingProgress(100f, 100f, "Preparing for upload");
                        }
                    } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                        Log.i("mobile-ffmpeg", "Async command execution cancelled by user.");
                    } else {
                        Log.i("mobile-ffmpeg", String.format("Async command execution failed with rc=%d.", returnCode));
                    }
                }
            });

        }
    }

    /**
     * Asks the server for upload parameters for the given type. On success, Gson maps the response
     * onto S3Presigned, whose key and prefix drive the actual upload.
     */
    public void uploadToS3(final String type, final File filePath, final String analyticValue)
    {
        ContentManager.INSTANCE.getPresignedParameters(type, new ApiManager.ApiListener() {

            @Override
            public void success(JSONObject success, JSONArray failure) {

                S3Presigned s3Presigned = new Gson().fromJson(success.toString(), S3Presigned.class);

            uploadToS3Bucket(type, filePath, s3Presigned.key, s3Presigned.s3Prefix, analyticValue);
            }

            // The progress overlay is hidden and a toast is shown; no retry happens here.
            @Override
            public void failed(ApiError apiError, VolleyError error) {
                // Nothing can be uploaded: the overlay goes and the user is told.
                uploadingLayout.setVisibility(View.GONE);
                Toast.makeText(CreatorActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The two-argument upload sends the file to the given key in the transfer utility's default
     * bucket. The listener then drives progress, file cleanup and the next step for the post.
     */
    public void uploadToS3Bucket(final String type, final File filePath, final String key, final String s3Prefix, final String analyticValue)
    {
        TransferUtility transferUtility = AmazonS3Manager.INSTANCE.getTransferUtility(this);
        TransferObserver transferObserver = transferUtility.upload(key,filePath);
        transferObserver.setTransferListener(new TransferListener(){
            @Override
            public void onStateChanged(int id, TransferState state) {

                // On completion the local file is deleted. The post then goes, in order of
                // precedence, to addClick when there is a from-user id, to addClickPublic when
                // isPublic is set, and otherwise to the recipient screen.
                if (state == TransferState.COMPLETED) {
                    showUploadingProgress(100, 100, "Uploading");
                    filePath.delete();

                    if(!isAudioUpload) {

                        if (fromUserId != null) {
                            if (type.equals("image")) {
                                addClick("", key, null, null, 0, s3Prefix);
                            } else if (type.equals("video")) {
                                // The video length is cast to int before being passed as the
                                // post's duration.
                                addClick("", null, null, key, (int) creatorImageVideoFragment.getVideoLength(), s3Prefix);
                            }

                            // The goal event is recorded only for posts sent to a given user.
                            ContentManager.INSTANCE.addEvent("first_run", "item", "GOAL_CREATE_NEW_PRIVATE_POST_EVENT", null);
                        } else if (isPublic) {
                            if (type.equals("image")) {
                                addClickPublic("", key, null, null, 0, s3Prefix);
                            } else if (type.equals("video")) {
                                addClickPublic("", null, null, key, (int) creatorImageVideoFragment.getVideoLength(), s3Prefix);
                            }
                        } else {
                            if (type.equals("image")) {
                                navigateToCreatorRecipientActivity("", key, null, null, 0, s3Prefix, analyticValue);
                            } else if (type.equals("video")) {
                                navigateToCreatorRecipientActivity("", null, null, key, (int) creatorImageVideoFragment.getVideoLength(), s3Prefix, analyticValue);
                            }
                        }
                    } else {
                        // Audio posts need both the image and the audio uploaded
                        if(type.equals("image")) {
                            audioUploadS3ImageKey = key;
                        }
                        if(type.equals("audio")) {
                            audioUploadS3AudioKey = key;
                        }
                        // Whichever of the two uploads finishes second makes the post, using the
                        // s3Prefix from its own upload. For example, if the audio finishes first,
                        // only its key is stored; when the image completes, both keys exist and
                        // the post goes out.
                        if(audioUploadS3ImageKey != null && audioUploadS3AudioKey != null) {
                            if (fromUserId != null) {
                                addClick("", audioUploadS3ImageKey, audioUploadS3AudioKey, null, creatorAudioFragment.getAudioDuration(), s3Prefix);
                            } else if (isPublic) {
                                addClickPublic("", audioUploadS3ImageKey, audioUploadS3AudioKey, null, creatorAudioFragment.getAudioDuration(), s3Prefix);
                            } else {
                                navigateToCreatorRecipientActivity("", audioUploadS3ImageKey, audioUploadS3AudioKey, null, creatorAudioFragment.getAudioDuration(), s3Prefix, analyticValue);
                            }
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
            {
                // Transfer byte counts drive the same overlay as the FFmpeg progress.
                showUploadingProgress(bytesCurrent, bytesTotal, "Uploading");
            }

            @Override
            public void onError(int id, Exception ex)
            {
                // The upload failed: the overlay goes and the user is told, so send can be tapped
                // again. A voice post's keys are dropped, so the next send posts the pair it
                // uploads.
                audioUploadS3ImageKey = null;
                audioUploadS3AudioKey = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadingLayout.setVisibility(View.GONE);
                        Toast.makeText(CreatorActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread and always shows the chosen waiting message and title. Only a positive
     * current value reveals the overlay, and the percentage is truncated: 512 of 2048 gives 25%.
     */
    public void showUploadingProgress(final double bytesCurrent, final double bytesTotal, final String titleMessage)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                uploadingTextView.setText(SAVING_MESSAGES[uploadMessageRandomNumber]);
                uploadingTitleTextView.setText(titleMessage);
                if (bytesCurrent > 0)
                {

                    uploadingLayout.setVisibility(View.VISIBLE);
                    int percentage = 0;
                    try {
                        percentage = (int) (bytesCurrent / bytesTotal * 100.0);

                    } catch (Exception e){

                    }
                    progressTextView.setText(percentage + "%");

                }
                else {
                    progressTextView.setText("0%");

                }
            }
        });
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT hands any result the recipient screen sets to this activity's
     * caller, and this activity finishes right after starting it. The quick-thanks id is passed
     * through as given.
     */
    private void navigateToCreatorRecipientActivity(String quickThxId, String imageUrl, String audioUrl, String videoUrl, int duration, String s3Prefix, String analyticValue)
    {
        if(!isNavigatedToRecipient) {
            isNavigatedToRecipient = true;
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            i.putExtra(CreatorRecipientActivity.PARAM_QUICK_THX_ID, quickThxId);
            i.putExtra(CreatorRecipientActivity.PARAM_IMAGE_KEY, imageUrl);
            i.putExtra(CreatorRecipientActivity.PARAM_AUDIO_KEY, audioUrl);
            i.putExtra(CreatorRecipientActivity.PARAM_VIDEO_KEY, videoUrl);
            i.putExtra(CreatorRecipientActivity.PARAM_DURATION_KEY, duration);
            i.putExtra(CreatorRecipientActivity.PARAM_S3_PREFIX, s3Prefix);
            i.putExtra(CreatorRecipientActivity.PARAM_TYPE, analyticValue);
            i.setClass(this, CreatorRecipientActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Posts to the from-user id with the caller's isWorld choice and finishes on success; a
     * failure does nothing here.
     */
    private void addClick(String quickThxId, String imageKey, String audioKey, String videoKey, int timeLength, String s3Prefix)
    {
        ContentManager.INSTANCE.addClick(imageKey, fromUserId, null, audioKey, videoKey, timeLength, isWorld, quickThxId, s3Prefix, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject success, JSONArray failure) {
                finish();
            }

            @Override
            public void failed(ApiError apiError, VolleyError error) {

            }
        });

    }

    /**
     * Posts with the current user's id in the recipient slot and the world flag forced true, and
     * finishes whether the call succeeds or fails.
     */
    private void addClickPublic(String quickThxId, String imageKey, String audioKey, String videoKey, int timeLength, String s3Prefix)
    {
        ContentManager.INSTANCE.addClick(imageKey, ProfileManager.INSTANCE.getCurrentUser().userId, null, audioKey, videoKey, timeLength, true, quickThxId, s3Prefix, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject success, JSONArray failure) {
                finish();
            }

            @Override
            public void failed(ApiError apiError, VolleyError error) {
                finish();
            }
        });

    }

    private void hideAllUi() {

    }

}

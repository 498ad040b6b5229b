/*
 * Runs a hold-to-light candle screen. Pressing the button plays an intro animation that moves into
 * an endless loop, while a random gallery photo is loaded as a movable background. Releasing plays
 * an outro, then shows the composed preview with buttons to reset, save, share or open it in the
 * creator. The candleActive flag decides whether the intro may move into the loop, isSharing
 * blocks repeated shares until the next resume, and a permission layer takes the candle's place
 * while image read access is missing. A registered MomentListener hears when the preview is
 * revealed and when the fragment resumes.
 */
package com.zenmerel.gthx.main.moment;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.creator.MultiTouchListener;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.ShareManager;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

/**
 * Moves through three visual states: idle, with the intro held on its first frame; pressed, with
 * intro then loop playing; and revealed, with the preview and action buttons. reset() returns to
 * idle from any state.
 */
public class MomentFragment extends Fragment {

    private FrameLayout imagePreviewLayout;
    private FrameLayout backgroundImageContainerLayout;

    private ImageView gratefulImageView;

    /**
     * Argument key; when true, the press gesture works even for users without a trial or
     * subscription.
     */
    public static final String PARAM_IS_INTRO = "PARAM_IS_INTRO";

    private FrameLayout candleContainerLayout;
    private LottieAnimationView introLottieAnimationView;
    private LottieAnimationView loopLottieAnimationView;
    private LottieAnimationView outroLottieAnimationView;

    private LinearLayout messageLayout;
    private ImageView lockImageView;
    private Button gThxButton;

    private LinearLayout buttonsLayout;
    private ImageView resetImageView;
    private ImageView creatorImageView;
    private ImageView shareImageView;
    private ImageView saveImageView;

    /**
     * Set on press and cleared on release or reset. It is read when the intro ends, so a release
     * before then skips the loop.
     */
    private boolean candleActive;

    /**
     * Read once from the arguments in onCreateView and used by the touch listener to bypass the
     * upsell.
     */
    private boolean isIntro;
    private MomentListener momentListener;

    private RelativeLayout permissionLayout;
    private TextView permissionTextView;

    /**
     * Press time, set in startProgress and read in endProgress to measure how long the button was
     * held.
     */
    private Date startTime;

    /**
     * True from a share tap until the next onResume, so repeated taps while the chooser opens
     * create only one file and intent.
     */
    private boolean isSharing;
    /**
     * Most recent shared JPEG, kept so onResume can schedule its deletion.
     */
    private File shareFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base Fragment returns a view only when a layout id was given to its constructor;
        // otherwise the layout is inflated here without attaching, since the container attaches
        // it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view == null) {
            view = inflater.inflate(R.layout.moment_fragment, container, false);
        }

        imagePreviewLayout = view.findViewById(R.id.imagePreviewLayout);
        backgroundImageContainerLayout = view.findViewById(R.id.backgroundImageContainerLayout);
        gratefulImageView = view.findViewById(R.id.gratefulImageView);

        candleContainerLayout = view.findViewById(R.id.candleContainerLayout);

        introLottieAnimationView = view.findViewById(R.id.introLottieAnimationView);
        loopLottieAnimationView = view.findViewById(R.id.loopLottieAnimationView);
        outroLottieAnimationView = view.findViewById(R.id.outroLottieAnimationView);

        messageLayout = view.findViewById(R.id.messageLayout);
        lockImageView = view.findViewById(R.id.lockImageView);
        gThxButton = view.findViewById(R.id.gThxButton);

        buttonsLayout = view.findViewById(R.id.buttonsLayout);
        resetImageView = view.findViewById(R.id.resetImageView);
        creatorImageView = view.findViewById(R.id.creatorImageView);
        shareImageView = view.findViewById(R.id.shareImageView);
        saveImageView = view.findViewById(R.id.saveImageView);

        permissionLayout = view.findViewById(R.id.permissionLayout);
        permissionTextView = view.findViewById(R.id.permissionTextView);

        // getArguments() is null when the fragment was created without a bundle; the catch turns
        // that into the non-intro default.
        try {
            isIntro = getArguments().getBoolean(PARAM_IS_INTRO, false);
        } catch (Exception ex) {
            isIntro = false;
        }

        imagePreviewLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        gratefulImageView.setVisibility(View.GONE);

        candleContainerLayout.setVisibility(View.VISIBLE);
        permissionLayout.setVisibility(View.GONE);

        introLottieAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loopLottieAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        outroLottieAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        introLottieAnimationView.setRepeatMode(LottieDrawable.RESTART);
        loopLottieAnimationView.setRepeatMode(LottieDrawable.RESTART);
        outroLottieAnimationView.setRepeatMode(LottieDrawable.RESTART);

        // reset() below sets this back to false, so the fragment still starts idle.
        candleActive = true;
        isSharing = false;

        // Sets the locked gThx button image
        lockImageView.setVisibility(View.GONE);
        // The lock icon marks the button as gated: a press then opens the upsell instead of the
        // candle.
        if (ProfileManager.INSTANCE.isTrialOrSubscribed()){
            lockImageView.setVisibility(View.GONE);
        } else {
            lockImageView.setVisibility(View.VISIBLE);
        }

        // Without read permission, the permission prompt replaces the candle so no press can start
        // a gallery query.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            candleContainerLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        }

        // Besides priming the animations, this logs the reset analytics event on every view
        // creation.
        reset();

        setOnClicks();

        return view;
    }

    @Override
    public void onResume(){
        // Subscription and permission are checked again because both can change while the fragment
        // is paused, for example after the upsell screen or a permission dialog.
        super.onResume();

        // Sets the locked gThx button image
        lockImageView.setVisibility(View.GONE);
        if (ProfileManager.INSTANCE.isTrialOrSubscribed()){
            lockImageView.setVisibility(View.GONE);
        } else {
            lockImageView.setVisibility(View.VISIBLE);
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            candleContainerLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        }

        if (momentListener != null){
            momentListener.onResume();
        }

        // Reopens sharing after returning from the share chooser.
        isSharing = false;

        // deleteOnExit only schedules removal for when the VM exits. Before any share shareFile is
        // null, and the empty catch absorbs that.
        try{
            shareFile.deleteOnExit();
        } catch (Exception ex){
        }
    }

    /**
     * Creator and save both render the preview to a file and differ only in whether the creator is
     * opened afterwards.
     */
    private void setOnClicks() {

        resetImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        creatorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrSendImageCreator(true);
            }
        });
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        saveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrSendImageCreator(false);
            }
        });

        // A down event starts the candle, and an up or cancel event ends it. Returning false
        // leaves the event unconsumed, so the button's own pressed-state handling still runs.
        gThxButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Users on neither a trial nor a subscription get the upsell unless this is
                    // the intro. The release check below mirrors this test, so endProgress runs
                    // only after startProgress, provided the status does not change between down
                    // and up.
                    if (!ProfileManager.INSTANCE.isTrialOrSubscribed() && !isIntro){
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                        startActivity(intent);
                    } else {
                        startProgress();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {

                    if (ProfileManager.INSTANCE.isTrialOrSubscribed() || isIntro) {
                        endProgress();
                    }
                }

                return false;
            }
        });

        // The permission result goes to the host activity under the moment request code, not to
        // this fragment.
        permissionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MainActivity.REQUEST_EXTERNAL_STORAGE_PERMISSION_MOMENT);
                }
            }
        });
    }

    public void setMomentListener(MomentListener listener){
        momentListener = listener;
    }

    /**
     * Returns to idle: preview and buttons hidden, candle and message shown, intro parked at its
     * start.
     */
    public void reset(){
        // Cleared first so a still-pending intro end cannot start the loop after a reset.
        candleActive = false;

        // Any exception in the view updates is swallowed, so the reset analytics event is still
        // logged.
        try{
            imagePreviewLayout.setVisibility(View.GONE);
            gratefulImageView.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);

            candleContainerLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.VISIBLE);

            permissionLayout.setVisibility(View.GONE);

            introLottieAnimationView.setVisibility(View.VISIBLE);
            // With a repeat count of 0 the intro plays once. Playing and then pausing at once
            // rewinds it to the start and holds it there, so the next press runs it from the
            // beginning.
            introLottieAnimationView.setRepeatCount(0);
            introLottieAnimationView.playAnimation();
            introLottieAnimationView.pauseAnimation();

            loopLottieAnimationView.setVisibility(View.GONE);
            loopLottieAnimationView.setRepeatCount(0);

            outroLottieAnimationView.setVisibility(View.GONE);
            outroLottieAnimationView.setRepeatCount(0);
            // The outro is rewound the same way while hidden, so endProgress always shows it from
            // its first frame.
            outroLottieAnimationView.playAnimation();
            outroLottieAnimationView.pauseAnimation();

            // Sets the locked gThx button image
            if (ProfileManager.INSTANCE.isTrialOrSubscribed()){
                lockImageView.setVisibility(View.GONE);
            } else {
                lockImageView.setVisibility(View.VISIBLE);
            }

            // This check comes after the visibility changes above so it can override them and keep
            // the prompt in front.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                candleContainerLayout.setVisibility(View.GONE);
                permissionLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex){
        }


        AnalyticsManager.INSTANCE.logEvent("RESET_CANDLE_EVENT", null);
    }

    /**
     * Starts the pressed state: records the time, logs the event, loads a random background, plays
     * the intro and fades out the message.
     */
    private void startProgress(){

        startTime = Calendar.getInstance().getTime();

        // Analytics, progress started
        AnalyticsManager.INSTANCE.logEvent("VIEW_MOMENT_CANDLE_TIMED_EVENT", null);

        setRandomImageFromGallery();
        imagePreviewLayout.setVisibility(View.VISIBLE);

        candleActive = true;

        introLottieAnimationView.playAnimation();
        // The listener is added on each press and removed in onAnimationEnd, so listeners do not
        // build up over repeated presses.
        introLottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {

                introLottieAnimationView.removeAllAnimatorListeners();

                // If the button was released mid-intro, candleActive is already false and the
                // outro owns the screen, so the loop is skipped.
                if (candleActive){
                    playLoopAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        messageLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Swaps the finished intro for the loop, which repeats without end until playOutroAnimation
     * hides it.
     */
    private void playLoopAnimation(){
        introLottieAnimationView.removeAllAnimatorListeners();

        introLottieAnimationView.setVisibility(View.GONE);
        loopLottieAnimationView.setVisibility(View.VISIBLE);
        loopLottieAnimationView.setRepeatMode(LottieDrawable.RESTART);
        loopLottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
        loopLottieAnimationView.playAnimation();
    }

    /**
     * Ends the pressed state: logs the hold duration, stops the loop path and starts the outro.
     */
    private void endProgress(){

        Date endTime = Calendar.getInstance().getTime();
        // Hold length in milliseconds; a press at 10:00:00.000 released at 10:00:02.500 gives
        // 2500.
        long duration = endTime.getTime() - startTime.getTime();

        // Analytics, progress ended
        AnalyticsManager.INSTANCE.logEvent("VIEW_MOMENT_CANDLE_EVENT", new String[][]{{"user_duration", "" + ProfileManager.INSTANCE.getCurrentUser().userId + duration}, {"duration", "" + duration}});


        candleActive = false;

        playOutroAnimation();

        // Records the candle-press goal with the content manager on every release, including
        // during the intro.
        ContentManager.INSTANCE.addEvent("first_run", "item", "GOAL_PRESS_THE_CANDLE_EVENT", null);
    }

    /**
     * Hides both intro and loop, since a release can happen during either one.
     */
    private void playOutroAnimation(){
        introLottieAnimationView.setVisibility(View.GONE);
        loopLottieAnimationView.setVisibility(View.GONE);
        outroLottieAnimationView.setVisibility(View.VISIBLE);
        outroLottieAnimationView.playAnimation();
        outroLottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removed first so this one-shot reveal cannot fire again on a later outro.
                outroLottieAnimationView.removeAllAnimatorListeners();

                imagePreviewLayout.setVisibility(View.VISIBLE);
                outroLottieAnimationView.setVisibility(View.GONE);

                gratefulImageView.setVisibility(View.VISIBLE);
                gratefulImageView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

                buttonsLayout.setVisibility(View.VISIBLE);
                buttonsLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

                // The candle is hidden only after the preview and buttons are visible, so the
                // screen never goes blank in between.
                candleContainerLayout.setVisibility(View.GONE);

                // The listener is notified only after the full reveal, not at release.
                if (momentListener != null){
                    momentListener.onMomentSet();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Shows the candle again and hides the prompt. It does not recheck the permission, so the
     * caller must know it was granted.
     */
    public void removePermissionLayer(){
        candleContainerLayout.setVisibility(View.VISIBLE);
        permissionLayout.setVisibility(View.GONE);
    }

    /**
     * Lists every external image path from the media store and passes one picked at random to
     * addBackgroundImageFromCamera. Without read permission it only requests it and leaves the
     * background unchanged.
     */
    public void setRandomImageFromGallery(){

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MainActivity.REQUEST_EXTERNAL_STORAGE_PERMISSION_MOMENT);
        } else {
            // Only the file path column is fetched; the path is later wrapped with Uri.fromFile
            // for Glide.
            String[] projection = new String[]{MediaStore.Images.Media.DATA};
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cur = getActivity().getContentResolver().query(images,
                    projection, // Which columns to return
                    null,       // Which rows to return (all rows)
                    null,       // Selection arguments (none)
                    null        // Ordering
            );

            ArrayList<String> imagePaths = new ArrayList<String>();

            // moveToFirst returns false for an empty gallery, leaving the list empty.
            if (cur.moveToFirst()) {
                int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                do {
                    String filePath = cur.getString(dataColumn);
                    imagePaths.add(filePath);
                } while (cur.moveToNext());
            }

            try{
                cur.close();
            } catch (Exception ex){

            }

            try {
                // Picks an index in the range 0 to size minus 1; with 3 images nextInt(3) yields
                // 0, 1 or 2. On an empty list nextInt(0) throws, and the catch leaves the
                // background unchanged.
                String path = imagePaths.get(new Random().nextInt(imagePaths.size()));
                addBackgroundImageFromCamera(Uri.fromFile(new File(path)));
            } catch (Exception ex){
            }
        }

    }


    // Renders the preview into a JPEG in the app's private "gThx" directory
    private  void saveOrSendImageCreator(boolean showCreator){

        // Missing write permission only triggers a request with the moment write code. Nothing is
        // rendered, so the user must tap again after granting.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.REQUEST_CODE_WRITE_PERMISSION_MOMENT);
        } else {

            // The bitmap matches the preview layout's current size, so the layout must already be
            // laid out; a width or height of 0 makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(imagePreviewLayout.getWidth(), imagePreviewLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background, or black if there is none, is painted first, because JPEG has no
            // alpha and transparent areas need a defined colour.
            Drawable bg = imagePreviewLayout.getBackground();
            if (bg != null) {
                bg.draw(canvas);
            } else {
                canvas.drawColor(Color.BLACK);
            }
            // Draws the layout and its children, including the scaled and moved gallery image, on
            // top of that backdrop.
            imagePreviewLayout.draw(canvas);

            // A random UUID name means each save creates a new file instead of overwriting an
            // earlier one.
            String fileName = UUID.randomUUID().toString() + ".jpg";

            ContextWrapper cw = new ContextWrapper(getContext());
            // getDir creates the private directory if it is missing.
            File directory = cw.getDir("gThx", Context.MODE_PRIVATE);
            File path = new File(directory, fileName);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // If opening the stream failed, fos is still null, and the generic catch absorbs
                // the resulting exception.
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // If it should be shown in the creator
            if (showCreator) {

                // Shows the creator
                Intent intent = new Intent();
                intent.putExtra(CreatorActivity.PARAM_IMAGE_PATH, path.getAbsolutePath());
                intent.setClass(getActivity(), CreatorActivity.class);

                // Started from the activity, so the creator's result reaches the activity's
                // onActivityResult with the moment request code.
                getActivity().startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_MOMENT);

                AnalyticsManager.INSTANCE.logEvent("CREATE_POST_EVENT", new String[][]{{"from", "candle"}});
            }
        }
    }

    public void share(){
        // Ignores taps while a share is in progress; onResume clears the flag.
        if (!isSharing) {
            isSharing = true;
            Uri imageSavePath = getImageSavePathForSharing();
            // Hands the rendered image's content URI and a caption to the share manager, which
            // builds the chooser intent.
            ShareManager.INSTANCE.createShareIntentImageFilterOutGthxApp(getActivity(), "(Shared via gthx. Get the free app: http://app.example/download)", imageSavePath);

            AnalyticsManager.INSTANCE.logEvent("SHARE_CANDLE_EVENT", null);
        }
    }

    /**
     * Renders the preview the same way as saveOrSendImageCreator but writes to the cache, and
     * returns a content URI that other apps can open.
     */
    public Uri getImageSavePathForSharing(){

        Bitmap bitmap = Bitmap.createBitmap(imagePreviewLayout.getWidth(), imagePreviewLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bg = imagePreviewLayout.getBackground();
        if (bg != null) {
            bg.draw(canvas);
        } else {
            canvas.drawColor(Color.BLACK);
        }
        imagePreviewLayout.draw(canvas);

        String filename = UUID.randomUUID().toString()  + ".jpg";

        // The path for sharing, stored in cache
        File imagesFolder = new File(getContext().getCacheDir(), "images");
        // The mkdir result is ignored; the folder usually already exists after the first share.
        imagesFolder.mkdir();
        File file = new File(imagesFolder, filename);

        // File for deleting
        shareFile = new File(imagesFolder, filename);


        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                fos.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // FileProvider turns the private cache path into a content URI. The authority string must
        // match the provider registered for the app.
        return FileProvider.getUriForFile(getActivity(), "co.gthx.fileprovider", file);
    }

    /**
     * Returns the button's top edge as a y coordinate on screen, read from the second element of
     * getLocationOnScreen.
     */
    public int getGthxButtonPosition(){
        int[] location = new int[2];
        gThxButton.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Measured height is 0 until the button has been measured.
     */
    public int getGthxButtonHeight(){
        return gThxButton.getMeasuredHeight();
    }

    /**
     * Replaces the background with one centred image loaded from the URI. The image is scaled up
     * until it reaches the top of the screen and can then be dragged and pinched.
     */
    public void addBackgroundImageFromCamera(Uri uri){

        // Clears any previous image so only one background exists; the addView call below requests
        // the new layout.
        backgroundImageContainerLayout.removeAllViewsInLayout();

        // Set up the view
        final ImageView imageView = new ImageView(getActivity());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);

        // FIT_CENTER with adjustViewBounds keeps the photo's aspect ratio inside a wrap-content
        // frame.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);

        // Load the image
        Glide.with(this)
                .asBitmap()
                .load(uri)
                .into(imageView);

        backgroundImageContainerLayout.addView(imageView);


        // Scales the image on a GlobalLayoutListener once it has been laid out
        final ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
        // Runs on every layout pass. The loop skips a zero-size view, so the listener stays
        // registered until the loaded image has real dimensions.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location = new int[2];
                imageView.getLocationOnScreen(location);

                // Loop that increases the scaling until the image reaches the top of the screen
                while ( location[1] > 0 &&
                        imageView.getHeight() > 0 && imageView.getWidth() > 0){

                    // Scale grows in 0.01 steps around the view's centre. An image whose top sits
                    // at y=200 grows through 1.01, 1.02 and onward until its scaled top edge
                    // reaches y=0 or above.
                    float scale = imageView.getScaleX() + 0.01f;
                    imageView.setScaleX(scale);
                    imageView.setScaleY(scale);

                    // Get new location
                    imageView.getLocationOnScreen(location);

                    // Remove the listener once we have the right view size
                    if (location[1] <= 0) {
                        // The listener is removed only once the top has been reached, and only
                        // while the observer is alive.
                        if (viewTreeObserver.isAlive()) {
                            viewTreeObserver.removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            }
        });

        // Allows dragging and pinch scaling with rotation turned off; the callbacks are empty
        // because no extra handling is needed.
        MultiTouchListener multiTouchListener = new MultiTouchListener();
        multiTouchListener.setRotateEnabled(false);
        multiTouchListener.setOnTouchListener(new MultiTouchListener.TouchListener() {
            @Override
            public void onClick() { }

            @Override
            public void onDragging(View v, int screenX, int screenY) {

            }

            @Override
            public void onDragStop(View v, int screenX, int screenY) {

            }
        });
        imageView.setOnTouchListener(multiTouchListener);
    }

    /**
     * Callbacks for the host: onMomentSet fires after the outro reveal, and onResume is forwarded
     * from the fragment's own onResume.
     */
    public interface MomentListener {
        void onMomentSet();
        void onResume();
    }
}

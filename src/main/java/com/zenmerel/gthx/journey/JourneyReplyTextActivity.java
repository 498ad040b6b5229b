/*
 * Renders a reply card over a randomly chosen text background, snapshots the card into a bitmap
 * file in the app's private "gThx" directory, and sends it as a reply to the feed item passed in
 * the intent. Sending goes through three steps: ContentManager's presigned parameters, an S3
 * upload under the returned key, then addClick to record the reply. Storage permission is checked
 * first; if it is missing, the request is made and onRequestPermissionsResult calls shareImage
 * again once the user grants it. While a send is running, the progress bar replaces the share
 * button, and shareFailed swaps them back after a presign or upload failure.
 */
package com.zenmerel.gthx.journey;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AmazonS3Manager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.models.S3Presigned;
import com.zenmerel.gthx.views.CreatorDateView;
import com.zenmerel.gthx.views.CustomEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class JourneyReplyTextActivity extends FragmentActivity {
    /**
     * Intent extra key for the ModularFeedItem being replied to; onCreate reads it and uses its
     * fields with no null check, so every caller must supply it.
     */
    public static String PARAM_MODULAR_FEED_ITEM = "PARAM_MODULAR_FEED_ITEM";

    private ModularFeedItem modularFeedItem;
    private CreatorDateView creatorDateView;
    private ImageButton closeImageButton;
    private ImageButton shareImageButton;
    private FrameLayout containerLayout;
    private ImageView backgroundImageView;
    private CustomEditText customEditText;
    private ProgressBar progressBar;

    /**
     * Background drawables for the reply card; onCreate picks one at random each time the screen
     * opens.
     */
    public static final int[] TEXT_BACKGROUND = { R.drawable.textbg_01, R.drawable.textbg_02, R.drawable.textbg_03,
            R.drawable.textbg_04, R.drawable.textbg_05, R.drawable.textbg_06, R.drawable.textbg_07, R.drawable.textbg_08,
            R.drawable.textbg_09, R.drawable.textbg_10, R.drawable.textbg_11, R.drawable.textbg_12, R.drawable.textbg_13,
            R.drawable.textbg_14, R.drawable.textbg_15, R.drawable.textbg_16, R.drawable.textbg_17, R.drawable.textbg_18,
            R.drawable.textbg_19, R.drawable.textbg_20, R.drawable.textbg_21 };

    /**
     * Request code shared by the permission request in shareImage and the check in
     * onRequestPermissionsResult; the two must match for a grant to resume the share.
     */
    private static int REQUEST_CODE_SHARE_IMAGE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journey_reply_text_activity);

        containerLayout = findViewById(R.id.containerLayout);
        backgroundImageView = findViewById(R.id.backgroundImageView);
        customEditText = findViewById(R.id.customEditText);
        closeImageButton = findViewById(R.id.closeImageButton);
        creatorDateView = findViewById(R.id.creatorDateView);
        shareImageButton = findViewById(R.id.shareImageButton);
        progressBar = findViewById(R.id.progressBar);

        modularFeedItem = (ModularFeedItem) getIntent().getSerializableExtra(PARAM_MODULAR_FEED_ITEM);

        backgroundImageView.setImageResource(TEXT_BACKGROUND[(new Random()).nextInt(20)]);
        // The current user is the creator and the feed item's fromUserId is the other party, stamped
        // with the current time.
        creatorDateView.update(ProfileManager.INSTANCE.getCurrentUser().userId, modularFeedItem.fromUserId, Calendar.getInstance().getTimeInMillis() );

        // Stays hidden until shareImage starts a send.
        progressBar.setVisibility(View.GONE);

        setOnClicks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_SHARE_IMAGE) {
            // Only the first result is checked because exactly one permission is requested; a
            // denial leaves the screen unchanged with no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareImage();
            }
        }
    }

    private void setOnClicks() {
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });
    }

    private void shareImage() {
        // The permission check comes before anything is drawn; on a missing grant the method
        // returns here, and the whole snapshot is rebuilt later from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SHARE_IMAGE);
            return;
        }

        // Hiding the share button stops a second tap from starting another upload while this one
        // runs; only shareFailed shows it again.
        progressBar.setVisibility(View.VISIBLE);
        shareImageButton.setVisibility(View.GONE);

        // Sized to the container's current on-screen size, which is laid out by the time a click
        // can reach this code.
        Bitmap bitmap = Bitmap.createBitmap(containerLayout.getWidth(), containerLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is painted first, or plain white when there is none, so the snapshot has
        // an opaque base under the views that containerLayout.draw paints next.
        Drawable bgDrawable = containerLayout.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else{
            canvas.drawColor(Color.WHITE);
        }
        containerLayout.draw(canvas);

        // A random UUID name keeps each snapshot from overwriting an earlier one that is still
        // uploading.
        String filename = UUID.randomUUID().toString() + ".jpg";
        // private app directory "gThx"
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the directory on first use and keeps it private to the app.
        File directory = cw.getDir("gThx", Context.MODE_PRIVATE);
        final File filePath = new File(directory, filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The presign response is mapped to S3Presigned: its key names the S3 object, and its
        // s3Prefix is passed on to addClick.
        ContentManager.INSTANCE.getPresignedParameters("image", new ApiManager.ApiListener() {
            @Override
            public void success(final JSONObject object, JSONArray jsonArray) {
                Gson gson = new Gson();
                final S3Presigned s3Presigned = gson.fromJson(object.toString(), S3Presigned.class);

                // The local snapshot is uploaded under the presigned key; filePath is final so
                // these nested callbacks can read it and delete it later.
                TransferObserver transferObserver = AmazonS3Manager.INSTANCE.getTransferUtility(JourneyReplyTextActivity.this).upload(s3Presigned.key, filePath);
                transferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int i, TransferState transferState) {
                        // Only COMPLETED is acted on here; a failed upload ends in onError.
                        if (transferState == TransferState.COMPLETED) {
                            //delete file when done
                            filePath.delete();

                            // Records the uploaded key against the item's sender and id; the
                            // activity finishes whether this call succeeds or fails, but only
                            // success shows the toast.
                            ContentManager.INSTANCE.addClick(s3Presigned.key, modularFeedItem.fromUserId,
                                    modularFeedItem.id, null, null, -1, false, null, s3Presigned.s3Prefix, new ApiManager.ApiListener() {

                                        @Override
                                        public void success(JSONObject object, JSONArray jsonArray) {
                                            Toast.makeText(JourneyReplyTextActivity.this, "Sent!", Toast.LENGTH_LONG).show();
                                            finish();
                                        }

                                        @Override
                                        public void failed(ApiError error, VolleyError volleyError) {
                                            finish();
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onProgressChanged(int i, long l, long l1) {

                    }

                    @Override
                    public void onError(int i, Exception e) {
                        shareFailed(filePath);
                    }
                });
            }

            @Override
            public void failed(final ApiError apiError, VolleyError volleyError) {
                shareFailed(filePath);
            }
        });
    }

    /** A reply that could not be sent removes its snapshot and gives the share button back. */
    private void shareFailed(File filePath) {
        filePath.delete();
        progressBar.setVisibility(View.GONE);
        shareImageButton.setVisibility(View.VISIBLE);
    }
}

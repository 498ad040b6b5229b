/*
 * Shows a GIF asset as a reply to a feed item and lets the user save it or send it to the item's
 * sender. The intent must carry both an asset item, whose path gives the GIF URL, and a modular
 * feed item, whose sender and id address the reply. Saving queues a DownloadManager download into
 * the public Pictures folder. Sharing downloads into the app's external files directory, waits for
 * a download-complete broadcast, uploads the file to S3 with server-supplied presigned parameters,
 * deletes the local copy and records the reply through ContentManager.addClick before closing.
 * Both actions check the storage write permission first, and the permission result starts again
 * the action that asked for it.
 */
package com.zenmerel.gthx.journey;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AmazonS3Manager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.AssetItemList;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.models.S3Presigned;
import com.zenmerel.gthx.views.CreatorDateView;

import java.io.File;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class JourneyReplyGifActivity extends FragmentActivity {
    /**
     * onCreate reads both extras as Serializable and uses them without a null check, so a launcher
     * must put both under these keys.
     */
    public static final String PARAM_ASSET_ITEM = "PARAM_ASSET_ITEM";
    public static final String PARAM_MODULAR_FEED_ITEM = "PARAM_MODULAR_FEED_ITEM";

    /**
     * These request codes tell onRequestPermissionsResult which action to start again once the
     * permission is granted.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 1000;
    private static final int REQUEST_CODE_SHARE_IMAGE = 1001;

    private AssetItemList.AssetItem assetItem;
    private ModularFeedItem modularFeedItem;
    /**
     * This is set to false in onCreate and only passed to addClick; nothing in this class changes
     * it.
     */
    private boolean isPublic;
    /**
     * shareImageSecondStep sets this when it finds the downloaded file. The receiver's unregister
     * depends on it, and shareFailed deletes the file and sets it back to null.
     */
    private File gifFile = null;

    private ImageView imageView;
    private ImageView closeImageButton;
    private CreatorDateView creatorDateView;
    private ProgressBar progressBar;
    private LinearLayout saveLayout;
    private ImageView saveImageButton;
    private LinearLayout shareLayout;
    private ImageView shareImageButton;

    private String gifUrl;
    /**
     * shareImage sets this before it starts the download, and shareImageSecondStep matches the
     * file by this name. saveImage uses a local variable of the same name and leaves this field
     * alone.
     */
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journey_reply_gif_activity);

        imageView = findViewById(R.id.imageView);
        closeImageButton = findViewById(R.id.closeImageButton);
        creatorDateView = findViewById(R.id.creatorDateView);
        progressBar = findViewById(R.id.progressBar);
        saveLayout = findViewById(R.id.saveLayout);
        saveImageButton = findViewById(R.id.saveImageButton);
        shareLayout = findViewById(R.id.shareLayout);
        shareImageButton = findViewById(R.id.shareImageButton);

        assetItem = (AssetItemList.AssetItem) getIntent().getSerializableExtra(PARAM_ASSET_ITEM);
        modularFeedItem = (ModularFeedItem) getIntent().getSerializableExtra(PARAM_MODULAR_FEED_ITEM);

        isPublic = false;

        gifUrl = assetItem.path;
        if (!gifUrl.contains("https")) {
            gifUrl = "https://s3.amazonaws.com/" + gifUrl;
        }
        Glide.with(this).asGif().load(gifUrl).into(imageView);

        // The progress bar is shown only while a share is under way.
        progressBar.setVisibility(View.GONE);

        // The current user is shown as creator, with the feed item's sender and the present
        // time.
        creatorDateView.update(ProfileManager.INSTANCE.getCurrentUser().userId, modularFeedItem.fromUserId, Calendar.getInstance().getTimeInMillis());

        setOnClicks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request returns no results, and there is nothing to start again. Only the
        // first result is read because each request asks for a single permission.
        if (grantResults.length == 0) {
            return;
        }
        // After a grant, the same action runs again and now passes its permission check.
        if (requestCode == REQUEST_CODE_WRITE_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        } else if (requestCode == REQUEST_CODE_SHARE_IMAGE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareImage();
        }
    }

    private void setOnClicks() {
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });
    }

    /**
     * Without the permission, the action asks for it and returns; onRequestPermissionsResult calls
     * it again after a grant. The download runs in the system DownloadManager, which shows a
     * notification on completion, and nothing here waits for it to finish.
     */
    private void saveImage() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_PERMISSION);
            return;
        }

        // The name is the current time in milliseconds, so a value of N gives "N.gif" in Pictures.
        String fileName = System.currentTimeMillis() + ".gif";
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(gifUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(fileName);
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, fileName);

        downloadManager.enqueue(request);
    }

    private void shareImage() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SHARE_IMAGE);
            return;
        }

        // Hiding save and share while the progress bar shows stops a second share from starting
        // during this one.
        saveLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The receiver does not compare download ids. shareImageSecondStep finds the file by
        // fileName instead, and the receiver goes once it has.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This runs for every completed download the app hears about. A broadcast that
                // arrives before the file is found leaves the receiver registered for the next
                // one.
                shareImageSecondStep();
                if (gifFile != null) {
                    unregisterReceiver(this);
                }
            }
        };
        registerReceiver(receiver, intentFilter);

        // The field is set before the download is queued, so it already holds this name when the
        // completion broadcast reaches the receiver.
        fileName = System.currentTimeMillis() + ".gif";
        DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(gifUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The "/gThx" subdirectory must match the one shareImageSecondStep lists.
        request.setDestinationInExternalFilesDir(this, "/gThx", fileName);
        mgr.enqueue(request);
    }

    /**
     * Finds the downloaded file by name and then sends it in three steps: fetch presigned
     * parameters, upload to S3, then record the reply. Each step starts from the callback of the
     * one before it.
     */
    private void shareImageSecondStep() {
        // Find the downloaded GIF in the app's external files directory
        File file = getExternalFilesDir("/gThx");
        try {
            // An error while listing, including a null listing, is caught and leaves gifFile
            // unchanged.
            for (File f : file.listFiles()) {
                if (f.isFile() && f.getName().equals(fileName)) {
                    gifFile = f;
                    break;
                }
            }
        } catch (Exception e) {

        }

        // If no file matches yet, the method stops here and the next completion broadcast tries
        // again.
        if (gifFile == null) {
            return;
        }

        // The "gif" request returns presigned parameters that Gson maps onto S3Presigned. Its key
        // is both the upload key and the value passed to addClick, together with s3Prefix.
        ContentManager.INSTANCE.getPresignedParameters("gif", new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray data) {
                Gson gson = new Gson();
                S3Presigned s3Presigned = gson.fromJson(response.toString(), S3Presigned.class);

                TransferUtility transferUtility = AmazonS3Manager.INSTANCE.getTransferUtility(JourneyReplyGifActivity.this);
                TransferObserver transferObserver = transferUtility.upload(s3Presigned.key, gifFile);
                transferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // The local copy is deleted and the reply sent only once the upload reports
                        // COMPLETED.
                        if (state != TransferState.COMPLETED) {
                            return;
                        }
                        gifFile.delete();

                        // The reply goes to the feed item's sender and refers to the feed item's
                        // id. The activity closes whether addClick succeeds or fails, and a
                        // success also shows "Sent!".
                        ContentManager.INSTANCE.addClick(s3Presigned.key, modularFeedItem.fromUserId, modularFeedItem.id,
                                null, null, -1, isPublic, null, s3Presigned.s3Prefix, new ApiManager.ApiListener() {
                                    @Override
                                    public void success(JSONObject response, JSONArray data) {
                                        Toast.makeText(JourneyReplyGifActivity.this, "Sent!", Toast.LENGTH_LONG).show();
                                        finish();
                                    }

                                    @Override
                                    public void failed(ApiError apiError, VolleyError error) {
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onProgressChanged(int id, long current, long total) {

                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        // An upload error goes to shareFailed, which is the same path taken when
                        // the presigned request fails.
                        shareFailed();
                    }
                });
            }

            @Override
            public void failed(ApiError apiError, VolleyError error) {
                shareFailed();
            }
        });
    }

    /** A share that could not be sent removes its local copy and gives save and share back. */
    private void shareFailed() {
        gifFile.delete();
        // Setting this to null lets a later share search for its new file and keep its receiver
        // until that file is found.
        gifFile = null;
        progressBar.setVisibility(View.GONE);
        saveLayout.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.VISIBLE);
    }
}

/*
 * Turns each incoming Firebase push message into a system notification that opens SplashActivity.
 * onMessageReceived ignores messages that have no notification part. For the rest, it copies the
 * data payload into the launch intent and builds the notification. On Android O and later it also
 * registers the channel. It then waits for Glide to load the optional image_url and attaches it as
 * a big picture, falling back to posting the plain notification if that step throws.
 */
package com.zenmerel.gthx.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.splash.SplashActivity;

import java.util.Map;

public class GthxFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Passed to the builder when it is created, but on Android O and later the builder's channel
     * is replaced by com.zenmerel.gthx, which is the channel registered below.
     */
    private String CHANNEL_ID="gthx-app";

    /**
     * The Glide wait below blocks the calling thread, so this must not be moved onto the main
     * thread.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String image_url = null;
        if (remoteMessage.getData().containsKey("image_url")) {
            image_url = remoteMessage.getData().get("image_url");
        }

        // Data-only messages end here without any notification, even when they carry image_url.
        if(remoteMessage.getNotification() == null) {
            return;
        }

        String title = "gthx";
        // Any exception while reading the title is swallowed, so the title stays gthx.
        try {
            if (remoteMessage.getNotification().getTitle() != null)
                title = remoteMessage.getNotification().getTitle();
        } catch(Exception e) { }

        Intent resultIntent = new Intent(this, SplashActivity.class);
        // Every data pair becomes a string extra, so SplashActivity receives keys such as
        // image_url unchanged.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            resultIntent.putExtra(entry.getKey(), entry.getValue());
        }
        // Each message gets its own request code, so a later message does not replace the extras
        // of an earlier pending intent. FLAG_IMMUTABLE is required for apps targeting Android 12
        // and above.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.push_notification_icon)
                        .setColor(Color.parseColor("#F87A29"))
                        .setContentTitle(title)
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Creating a channel again with the same id and values does nothing, so repeating this for
        // every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("com.zenmerel.gthx",
                            "gthx",
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId("com.zenmerel.gthx");
        }

        // Blocks until the image is loaded; without an image the plain notification is shown
        final FutureTarget<Bitmap> target = Glide.with(getApplicationContext()).asBitmap().load(image_url).submit();
        try {
            final Bitmap bitmap = target.get();
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap);
            builder.setStyle(bigPictureStyle);

            // The id is the current time in milliseconds cast to int, which keeps its low 32 bits,
            // so messages arriving at different times stack instead of replacing each other.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());

            Glide.with(getApplicationContext()).clear(target);
        }catch(Exception e) {

            // Reached on any failure while loading or attaching the image, including an absent
            // image_url, and posts the same notification without the big picture.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }
}

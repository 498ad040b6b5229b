/*
 * Shows the splash layout and collects deep-link values from the Branch session and from
 * launch-intent extras into PushNotificationManager. It then opens the main screen or onboarding,
 * depending on ProfileManager's login state. If another app shares an image from outside this
 * app's data folder, the image is first copied to the external cache on a background thread, and
 * routing waits for that copy attempt. Every other start routes after a 500 ms delay.
 * nextPageLogic is the single exit: it starts the next activity and finishes this one.
 */
package com.zenmerel.gthx.splash;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.account.OnboardingActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.PushNotificationManager;
import com.zenmerel.gthx.managers.ShareManager;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private FrameLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        this.rootLayout = this.findViewById(R.id.rootLayout);

        // init Branch
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    // params are the deep linked params associated with the link that the user clicked -> was re-directed to this app
                    // params will be empty if no data found

                    Map<String, String> deeplinkMap = new HashMap<>();

                    try {
                        // Each key is read in its own try because JSONObject.getString throws when
                        // a key is missing, so a missing key is simply skipped; for example,
                        // params {"course_id":"42"} give the map {course_id=42}.
                        deeplinkMap.put("click_id", referringParams.getString("click_id"));
                    } catch (Exception e) {
                    }

                    try {
                        deeplinkMap.put("course_id", referringParams.getString("course_id"));
                    } catch (Exception e) {
                    }

                    try {
                        deeplinkMap.put("user_id", referringParams.getString("user_id"));
                    } catch (Exception e) {
                    }

                    try {
                        deeplinkMap.put("screen", referringParams.getString("screen"));
                    } catch (Exception e) {
                    }

                    // The shared map is replaced only when at least one of the four keys was
                    // found; otherwise whatever PushNotificationManager already holds stays
                    // untouched.
                    if (!deeplinkMap.isEmpty()) {
                        PushNotificationManager.INSTANCE.setDeeplinkMap(deeplinkMap);
                    }
                }
            }
        }, this.getIntent().getData(), this);

        // read deeplink data passed as Intent Extras (e.g. from a notification)
        try {
            // Bundle.getString returns null for absent keys, so the map can hold nulls. If the
            // intent has no extras at all, getExtras() is null, the first put throws, and the
            // whole block is skipped without setting the map or logging.
            Map<String, String> deeplinkMap = new HashMap<>();

            deeplinkMap.put("click_id", this.getIntent().getExtras().getString("click_id"));
            deeplinkMap.put("course_id", this.getIntent().getExtras().getString("course_id"));
            deeplinkMap.put("user_id", this.getIntent().getExtras().getString("user_id"));
            deeplinkMap.put("screen", this.getIntent().getExtras().getString("screen"));

            PushNotificationManager.INSTANCE.setDeeplinkMap(deeplinkMap);

            String[][] eventParams;

            // Only one parameter is logged, chosen in the order click_id, course_id, screen;
            // user_id is never logged. For example, extras course_id="7" and screen="home" give
            // [[course_id, 7]], and no non-empty value gives an empty array.
            if (deeplinkMap.get("click_id") != null && !deeplinkMap.get("click_id").isEmpty()) {
                eventParams = new String[][]{
                        {"click_id", deeplinkMap.get("click_id")}
                };
            } else if (deeplinkMap.get("course_id") != null && !deeplinkMap.get("course_id").isEmpty()) {
                eventParams = new String[][]{
                        {"course_id", deeplinkMap.get("course_id")}
                };
            } else if (deeplinkMap.get("screen") != null && !deeplinkMap.get("screen").isEmpty()) {
                eventParams = new String[][]{
                        {"screen", deeplinkMap.get("screen")}
                };
            } else {
                eventParams = new String[][]{};
            }

            AnalyticsManager.INSTANCE.logEvent("OPEN_NOTIFICATION_EVENT", eventParams);
        } catch (Exception e) {
        }

        // support sharing images from other apps
        String action = this.getIntent().getAction();
        String type = this.getIntent().getType();
        Uri imageUri = (Uri)this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

        // Only an image shared with a stream from outside this app's own data is copied; every
        // other start routes after the delay below.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")
                && isOutsideAppData(imageUri)) {
            if (type.startsWith("image/")) {
                if (imageUri != null) {
                    // A random UUID name gives each shared image its own cache file; the name ends
                    // in .jpg whatever the incoming image subtype is.
                    File fromOtherAppFile = new File(this.getExternalCacheDir() + "/" + UUID.randomUUID().toString() + ".jpg");

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream in = getContentResolver().openInputStream(imageUri);
                                OutputStream out;
                                try {
                                    out = new FileOutputStream(fromOtherAppFile);
                                } catch (IOException e) {
                                    // The opened input is closed when the output file can't be made.
                                    in.close();
                                    throw e;
                                }

                                try {
                                    // Bytes move in 4096-byte chunks until read returns -1 at end
                                    // of stream.
                                    byte[] buf = new byte[4096];
                                    int len;
                                    while ((len = in.read(buf)) != -1) {
                                        out.write(buf, 0, len);
                                    }

                                    out.flush();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        out.close();
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            } finally {
                                // This finally block runs on every outcome, so the cache path
                                // reaches ShareManager and routing happens even when opening or
                                // copying threw.
                                ShareManager.INSTANCE.setIncomingFilePathFromOtherApps(fromOtherAppFile.getAbsolutePath());

                                nextPageLogic();
                            }
                        }
                    });
                }
            }
        } else {
            // Posting through the root view runs routing on the main thread after 500 ms. This
            // branch also covers an ACTION_SEND image with no stream or with a stream inside the
            // app's data folder.
            this.rootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextPageLogic();
                }
            }, 500);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent() calls return the newest launch
        // intent; onCreate has already read the first one.
        this.setIntent(intent);
    }

    /**
     * True for a shared stream that may be copied to the external cache: present, and not a file
     * inside this app's own data folder.
     */
    private boolean isOutsideAppData(Uri uri) {
        try {
            // Non-file schemes such as content are always treated as outside. A file path counts
            // as inside only when its canonical form starts with the canonical data folder plus a
            // separator, so with dataDir /data/user/0/pkg, /data/user/0/pkg/files/a.jpg is inside
            // while /data/user/0/pkg2/a.jpg is not.
            return uri != null && !("file".equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath()
                    .startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator));
        } catch (Exception e) {
            // Any failure resolving the paths, such as a file URI without a path, counts as not
            // copyable, and the start falls back to the delayed routing.
            return false;
        }
    }

    private void nextPageLogic() {
        // Both targets finish this activity after starting, so Back from the next screen does not
        // return to the splash.
        if (ProfileManager.INSTANCE.isLoggedIn()) {
            goToMain();
        } else {
            goToOnboarding();
        }
    }

    private void goToOnboarding() {
        Intent intent = new Intent();
        intent.setClass(this, OnboardingActivity.class);
        this.startActivity(intent);

        this.finish();
    }

    private void goToMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        this.startActivity(intent);

        this.finish();
    }
}

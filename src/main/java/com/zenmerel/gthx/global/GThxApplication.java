package com.zenmerel.gthx.global;

// The app's Application (named by the manifest, read by the managers through getInstance()).

import android.app.Application;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.volley.VolleyUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.network.VolleySingleton;

import io.branch.referral.Branch;

import java.io.InputStream;

public class GThxApplication extends Application {

    private static GThxApplication instance;

    public static GThxApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the managers read it in their constructors.
        instance = this;

        // SplashActivity calls Branch.getInstance(), which is null until an auto instance exists.
        Branch.getAutoInstance(this);

        // Glide loads through the app's RequestQueue, so its pictures take the same hosts as every other request.
        Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class,
                new VolleyUrlLoader.Factory(VolleySingleton.getInstance(this).getRequestQueue()));

        // After a restart the tokens are stored but currentUser is empty; rebuild it from the id token.
        if (ProfileManager.INSTANCE.isLoggedIn()) {
            ProfileManager.INSTANCE.resumeSession();
        }
        System.out.println("GThxApplication - onCreate loggedIn " + ProfileManager.INSTANCE.isLoggedIn());
    }
}

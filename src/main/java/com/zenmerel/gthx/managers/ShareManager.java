/*
 * Opens a system share sheet for an image plus text that leaves out this app's own share targets.
 * It also holds a file path handed in from other apps for later pickup; the path starts null and
 * changes only through its setter.
 */
package com.zenmerel.gthx.managers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum ShareManager {

    INSTANCE;

    private String incomingFilePathFromOtherApps;

    ShareManager(){
        this.incomingFilePathFromOtherApps = null;
    }

    public void createShareIntentImageFilterOutGthxApp(Activity linkedActivity, String infoText, Uri sharingImage) {
        Intent intentShareBoxInfo = new Intent(Intent.ACTION_SEND);
        intentShareBoxInfo.setType("image/*");
        intentShareBoxInfo.putExtra(Intent.EXTRA_STREAM, sharingImage);
        intentShareBoxInfo.putExtra(Intent.EXTRA_TEXT, infoText);
        // Lists every activity that can receive this send intent, so this app's own entries can be
        // found among them.
        List<ResolveInfo> resInfos = linkedActivity.getPackageManager().queryIntentActivities(intentShareBoxInfo, 0);
        Set<ComponentName> blacklist = new HashSet<>();
        for (ResolveInfo info : resInfos) {
            ActivityInfo activityInfo = info.activityInfo;
            // Uses a substring match, so any package name containing the app's package string is
            // excluded, including names that extend it with a suffix.
            if (activityInfo.packageName.contains("com.zenmerel.gthx")) {
                blacklist.add(new ComponentName(activityInfo.packageName, activityInfo.name));
            }
        }
        // The excluded components are passed as a Parcelable array, and infoText is reused as the
        // chooser title.
        Intent chooser = Intent.createChooser(intentShareBoxInfo, infoText).putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, blacklist.toArray(new Parcelable[0]));
        // NEW_DOCUMENT opens the chooser in a new task of its own rather than in the calling
        // activity's task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        linkedActivity.startActivity(chooser);
    }

    public void setIncomingFilePathFromOtherApps(String path) {
        this.incomingFilePathFromOtherApps = path;
    }

    public String getIncomingFilePathFromOtherApps() {
        return this.incomingFilePathFromOtherApps;
    }
}

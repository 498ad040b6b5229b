/*
 * Holds push notification state in a single enum instance. startFirebase fetches the Firebase
 * instance id and, on success, passes its token and id to ContentManager.registerDevice.
 * setDeeplinkMap stores a push payload, and when it carries both session and journal it forwards
 * them as integers to the registered MainActivity. setMainActivity must be called before
 * setDeeplinkMap for that forwarding to happen; otherwise the null dereference is swallowed and
 * only the map is kept.
 */
package com.zenmerel.gthx.managers;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zenmerel.gthx.main.MainActivity;

import java.util.Map;

public enum PushNotificationManager {

    INSTANCE;

    private MainActivity mainActivity;
    private Map<String, String> deeplinkMap;

    public void startFirebase(){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed lookup is dropped silently, and no device registration happens.
                        if (!task.isSuccessful()) { return; }
                        String deviceToken = task.getResult().getToken();
                        ContentManager.INSTANCE.registerDevice(deviceToken, task.getResult().getId());
                    }
                });
    }

    public void setDeeplinkMap(Map<String, String> map) {
        this.deeplinkMap = map;
        try {
            // Both keys must be present. For example, session "3" and journal "7" call the
            // activity with 3 and 7. Non-numeric values, a null map or a missing activity throw
            // and are swallowed, but the map has already been stored.
            if (deeplinkMap.containsKey("session") && deeplinkMap.containsKey("journal")) {
                this.mainActivity.updateSessionAndJournalFromPushNotification(Integer.parseInt(deeplinkMap.get("session")), Integer.parseInt(deeplinkMap.get("journal")));
            }
        } catch (Exception e) {}
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    public Map<String, String> getDeeplinkMap() {
        return this.deeplinkMap;
    }
}

/*
 * Owns the app's private preferences file and a single shared Editor that other managers write
 * through and commit. The constructor also sets ApiManager.API_HOST from the stored environment
 * index, so the host is chosen as soon as this enum initialises. updateApiHost cycles the index 0,
 * 1, 2, 0 and reapplies the host. resetFirstRuns sets every first-run flag except
 * FIRST_RUN_USER_SIGN_UP back to true.
 */
package com.zenmerel.gthx.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmerel.gthx.global.GThxApplication;

/**
 * All interactions with local shared preferences
 */
public enum  SharedPreferencesManager {

    INSTANCE;

    /**
     * The name of the preferences file. Changing it would leave the stored tokens and flags in the
     * old file, unread.
     */
    private static final String SHARED_PREFERENCES_NAME = "gthx-app";

    /**
     * These three keys hold the tokens that ProfileManager persists and reloads.
     */
    public static final String USER_ID_TOKEN = "USER_ID_TOKEN";
    public static final String USER_ACCESS_TOKEN = "USER_ACCESS_TOKEN";
    public static final String USER_REFRESH_TOKEN = "USER_REFRESH_TOKEN";
    public static final String FIRST_RUN_APP = "FIRST_RUN_APP";
    public static final String FIRST_RUN_DISCOVERY = "FIRST_RUN_DISCOVERY";
    public static final String FIRST_RUN_COURSE = "FIRST_RUN_COURSE";
    public static final String FIRST_RUN_CANDLE = "FIRST_RUN_CANDLE";
    public static final String FIRST_RUN_CANDLE_SEND = "FIRST_RUN_CANDLE_SEND";
    public static final String FIRST_RUN_JOURNAL = "FIRST_RUN_JOURNAL";
    public static final String FIRST_RUN_JOURNAL_PUBLIC = "FIRST_RUN_JOURNAL_PUBLIC";
    public static final String FIRST_RUN_JOURNAL_PRIVATE = "FIRST_RUN_JOURNAL_PRIVATE";
    public static final String FIRST_RUN_PROFILE = "FIRST_RUN_PROFILE";
    public static final String FIRST_RUN_USER_SIGN_UP = "FIRST_RUN_USER_SIGN_UP";
    public static final String SEND_THX_CONTACT = "SEND_THX_CONTACT";
    public static final String STARTER_PACK_TAP_THX_DAY = "STARTER_PACK_TAP_THX_DAY";
    /**
     * Stores an int index of 0, 1 or 2 that selects the API host; when the key is absent, 0 is
     * used.
     */
    public static final String API_ENVIRONMENT = "API_ENVIRONMENT";
    public static final String FIRST_RUN_CREATOR = "FIRST_RUN_CREATOR";
    public static final String FIRST_RUN_CREATOR_SHARE = "FIRST_RUN_CREATOR_SHARE";
    public static final String FIRST_RUN_CREATOR_SEND = "FIRST_RUN_CREATOR_SEND";

    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * One editor is kept for the enum's lifetime, and each put in this code is followed by commit,
     * so writes land synchronously.
     */
    private SharedPreferences.Editor editor;

    SharedPreferencesManager() {
        this.context = GThxApplication.getInstance();
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.editor = this.sharedPreferences.edit();
        setApiHost();
    }

    public SharedPreferences getSharedPreferences() {
        return this.sharedPreferences;
    }

    public SharedPreferences.Editor getEditor() {
        return this.editor;
    }

    public void setApiHost() {
        // A stored value other than 0, 1 or 2 matches no case and leaves API_HOST as it was.
        int value = sharedPreferences.getInt(API_ENVIRONMENT, 0);
        switch (value) {
            case 0:
                     ApiManager.API_HOST = "https://api.app.example";
                     break;
            case 1:
                     ApiManager.API_HOST = "https://api-dev.app.example";
                     break;
            case 2:
                     ApiManager.API_HOST = "https://api-staging.app.example";
                     break;
        }
    }

    public void updateApiHost() {
        int currentEnv = sharedPreferences.getInt(API_ENVIRONMENT, 0);
        int newValue = currentEnv;
        // Cycles forward: 0 becomes 1, 1 becomes 2, and 2 wraps to 0. An unknown value is written
        // back unchanged.
        switch (currentEnv) {
            case 0:
                     newValue = 1;
                     break;
            case 1:
                     newValue = 2;
                     break;
            case 2:
                     newValue = 0;
                     break;
        }
        // The new index is committed before setApiHost runs, so setApiHost reads the new value.
        this.editor.putInt(API_ENVIRONMENT, newValue).commit();
        setApiHost();
    }

    public void resetFirstRuns() {
        // Each flag is committed separately. FIRST_RUN_USER_SIGN_UP, SEND_THX_CONTACT and
        // STARTER_PACK_TAP_THX_DAY are left as they are.
        this.editor.putBoolean(FIRST_RUN_APP, true).commit();
        this.editor.putBoolean(FIRST_RUN_DISCOVERY, true).commit();
        this.editor.putBoolean(FIRST_RUN_COURSE, true).commit();
        this.editor.putBoolean(FIRST_RUN_JOURNAL, true).commit();
        this.editor.putBoolean(FIRST_RUN_JOURNAL_PUBLIC, true).commit();
        this.editor.putBoolean(FIRST_RUN_JOURNAL_PRIVATE, true).commit();
        this.editor.putBoolean(FIRST_RUN_CANDLE, true).commit();
        this.editor.putBoolean(FIRST_RUN_CANDLE_SEND, true).commit();
        this.editor.putBoolean(FIRST_RUN_PROFILE, true).commit();
        this.editor.putBoolean(FIRST_RUN_CREATOR, true).commit();
        this.editor.putBoolean(FIRST_RUN_CREATOR_SHARE, true).commit();
        this.editor.putBoolean(FIRST_RUN_CREATOR_SEND, true).commit();
    }
}

/*
 * Keeps the signed-in session in a single enum instance. The three tokens live in fields that each
 * setter also writes to shared preferences, and the constructor loads them back. currentUser is
 * rebuilt by decoding the id token's payload with Gson. Account and settings calls build JSON
 * bodies and pass them to ApiManager, wrapping the caller's listener so a response can first
 * update the tokens or currentUser fields. resumeSession must run after idToken is set before
 * currentUser is usable; requestTokens, getUser, getSettings and getSubscriptionStatus write into
 * currentUser. A 401 from the user and settings calls clears the tokens and restarts the app at
 * the splash screen.
 */
package com.zenmerel.gthx.managers;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.zenmerel.gthx.global.GThxApplication;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.UserItem;
import com.zenmerel.gthx.splash.SplashActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile Manager will handle all things profile related
 * 1. token storage and access
 * 2. api calls
 */

public enum  ProfileManager {

    /**
     * The single instance. It is constructed once, on first access, and that construction reads
     * tokens through SharedPreferencesManager, so that enum and the application instance must
     * already be usable.
     */
    INSTANCE;

    //region Variables

    private static final String TAG = "ProfileManager";

    private Context context;
    private ApiManager apiManager;
    /**
     * The tokens fall back to the empty string, not null, when nothing is stored, which isLoggedIn
     * relies on.
     */
    private String idToken;
    private String accessToken;
    private String refreshToken;
    /**
     * Null until resumeSession decodes a token. The response callbacks below dereference it.
     */
    private UserItem currentUser;
    /**
     * Starts as the millisecond clock value at construction, rendered as a decimal string. Callers
     * may replace it through the setter.
     */
    private String profileCacheImageKey;

    /**
     * Both stay null until their setters run. register sends attribution only when both are
     * non-null.
     */
    private String appsFlyerCampaign = null;
    private String appsFlyerMediaSource = null;

    //endregion

    //region Getter/Setters

    public UserItem getCurrentUser() {
        return this.currentUser;
    }

    public String getProfileCacheImageKey() {
        return this.profileCacheImageKey;
    }

    public void setProfileCacheImageKey(String imageKey) {
        this.profileCacheImageKey = imageKey;
    }

    public void setAppsFlyerCampaign(String campaign) {
        this.appsFlyerCampaign = campaign;
    }

    public void setAppsFlyerMediaSource(String mediaSource) {
        this.appsFlyerMediaSource = mediaSource;
    }

    /**
     * Boolean that checks if user is in a trial or subscribed
     */
    public boolean isTrialOrSubscribed() {
        // If currentUser is null, the field access throws, the exception is swallowed and the
        // method returns true. A session with no decoded user is therefore treated as trial or
        // subscribed.
        try {
            return currentUser.isSubscribed || currentUser.isTrial;
        } catch (Exception e) {}
        return true;
    }

    public String getIdToken() {
        return this.idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
        // Reuses the shared editor from SharedPreferencesManager. commit writes synchronously, so
        // the token is stored before the setter returns.
        SharedPreferencesManager.INSTANCE.getEditor().putString(SharedPreferencesManager.USER_ID_TOKEN, idToken).commit();
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // Persisted the same way as the id token, through the shared editor with a synchronous
        // commit.
        SharedPreferencesManager.INSTANCE.getEditor().putString(SharedPreferencesManager.USER_ACCESS_TOKEN, accessToken).commit();
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        // Persisted like the other two tokens. logout relies on these setters to clear the stored
        // copies.
        SharedPreferencesManager.INSTANCE.getEditor().putString(SharedPreferencesManager.USER_REFRESH_TOKEN, refreshToken).commit();
    }

    //endregion

    //region Constructor

    ProfileManager() {
        // Runs during enum initialisation, so GThxApplication.getInstance() must already return
        // the application context.
        this.context = GThxApplication.getInstance();
        this.apiManager = new ApiManager(this.context);
        // Missing keys default to "", which keeps the token fields non-null for isLoggedIn and
        // decodeJwt.
        this.idToken = SharedPreferencesManager.INSTANCE.getSharedPreferences().getString(SharedPreferencesManager.USER_ID_TOKEN, "");
        this.accessToken = SharedPreferencesManager.INSTANCE.getSharedPreferences().getString(SharedPreferencesManager.USER_ACCESS_TOKEN, "");
        this.refreshToken = SharedPreferencesManager.INSTANCE.getSharedPreferences().getString(SharedPreferencesManager.USER_REFRESH_TOKEN, "");
        this.profileCacheImageKey = "" + System.currentTimeMillis();
    }

    //endregion

    //region Api calls data management

    public boolean isLoggedIn() {
        // Both the id token and the access token must be non-empty; the refresh token is not
        // checked. After logout all three are "", so this returns false.
        return !(this.idToken.isEmpty() || this.accessToken.isEmpty());
    }

    public void logout() {
        // Going through the setters also writes the empty strings to preferences. currentUser is
        // left as it is.
        this.setIdToken("");
        this.setAccessToken("");
        this.setRefreshToken("");
    }

    public void apiErrorLogic(VolleyError error) {
        // Only an HTTP 401 that arrived with a network response triggers sign-out. Errors without
        // a response, or with any other status, leave the session untouched.
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
            logout();
            Intent intent = new Intent(context, SplashActivity.class);
            // These flags clear the existing task so the splash screen becomes its only activity.
            // NEW_TASK is needed because the start comes from the application context, not from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Decodes JWT
     *
     * @param JWTEncoded
     */
    private String decodeJwt(String JWTEncoded) {
        // Splits on literal dots, since the regex escapes '.'. For a token a.b.c, split[1] is b,
        // the payload segment. A token with no dot, including "", makes split[1] throw, and
        // resumeSession swallows that.
        String[] split = JWTEncoded.split("\\.");
        // URL_SAFE decoding accepts the '-' and '_' characters used by base64url segments.
        byte[] data = Base64.decode(split[1], Base64.URL_SAFE);
        String text = "";

        try {
            // UTF-8 is a charset every Java platform must support, so the empty-string fallback is
            // not reached in practice.
            text = new String(data, "UTF-8");
        }catch (UnsupportedEncodingException uee) {}

        return text;
    }

    public void resumeSession() {
        try {
            // Any failure here is swallowed, whether from an empty or malformed token or JSON that
            // Gson rejects, and currentUser then keeps its previous value.
            String userJsonString = decodeJwt(this.idToken);
            // Builds a fresh UserItem from the payload JSON, replacing any earlier one.
            this.currentUser = new Gson().fromJson(userJsonString, UserItem.class);
        } catch (Exception e) {}
    }

    /**
     * Checks if email address is available
     *
     * @param emailAddress
     * @param apiListener
     */
    public void checkEmailAvailability(String emailAddress, final ApiManager.ApiListener apiListener){
        // The address is appended to the endpoint exactly as given, with no URL encoding.
        String url = ApiManager.EMAIL_AVAILABILITY + emailAddress;
        // No body is sent. The wrapper only forwards the result, passing null in place of the
        // response array.
        this.apiManager.makeAPICall(url, false, null, null, 0, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) {apiListener.success(response, null);}
            @Override
            public void failed(ApiError error, VolleyError volleyError) { apiListener.failed(error, volleyError); }
        });
    }

    /**
     * Register user
     *
     * @param firstName
     * @param lastName
     * @param username
     * @param emailAddress
     * @param password
     * @param apiListener
     */
    public void register(String firstName, String lastName, String username, String emailAddress, String password, final ApiManager.ApiListener apiListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("first_name", firstName);
            body.put("last_name", lastName);
            body.put("username", username);
            body.put("email", emailAddress);
            body.put("password", password);
            // Attribution is sent as campaign|mediaSource only when both are set. For example,
            // campaign "spring" and source "social" give "spring|social".
            if(this.appsFlyerMediaSource != null && this.appsFlyerCampaign != null) body.put("appsflyer_attribution",  this.appsFlyerCampaign + '|' + this.appsFlyerMediaSource);
            // The AppsFlyer id is looked up twice and added only when the library returns a
            // non-null id.
            if(AppsFlyerLib.getInstance().getAppsFlyerUID(this.context) != null) body.put("appsflyer_id",  AppsFlyerLib.getInstance().getAppsFlyerUID(this.context));
        } catch (JSONException e) {
            apiListener.failed(null, null);
        }
        String url = ApiManager.USER;
        this.apiManager.makeAPICall(url, false, body, null, 1, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) {
                // If a key is missing, the setters before it have already stored their new tokens
                // and the rest are skipped. The exception is swallowed either way.
                try {
                    setIdToken(response.getString("id_token"));
                    setAccessToken(response.getString("access_token"));
                    setRefreshToken(response.getString("refresh_token"));
                } catch (Exception e) {}
                // Decodes the new id token into currentUser before the caller's success runs, so
                // the caller already sees the signed-in user.
                resumeSession();
                apiListener.success(response, null);
            }
            @Override public void failed(ApiError error, VolleyError volleyError) { apiListener.failed(error, volleyError); }
        });
    }

    /**
     * Verify Email
     *
     * @param emailAddress
     * @param verificationToken
     * @param apiListener
     */
    public void verifyEmail(String emailAddress, String verificationToken, final ApiManager.ApiListener apiListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", emailAddress);
            body.put("code", verificationToken);
        } catch (JSONException e) { apiListener.failed(null, null); }
        String url = ApiManager.USER_VERIFY_EMAIL;
        this.apiManager.makeAPICall(url, false, body, null, 1, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) { apiListener.success(response, null); }
            @Override
            public void failed(ApiError error, VolleyError volleyError) { apiListener.failed(error, volleyError); }
        });
    }

    /**
     * Request tokens
     *
     * @param emailAddress
     * @param username
     * @param password
     * @param apiListener
     */
    public void requestTokens(String emailAddress, String username, String password, final ApiManager.ApiListener apiListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("password", password);
            // Email takes precedence: username is sent only when emailAddress is null, even if
            // both are given.
            if(emailAddress != null) {
                body.put("email", emailAddress);
            } else {
                body.put("username", username);
            }
            if(AppsFlyerLib.getInstance().getAppsFlyerUID(this.context) != null) body.put("appsflyer_id",  AppsFlyerLib.getInstance().getAppsFlyerUID(this.context));
        } catch (JSONException e) { apiListener.failed(null, null); }
        String url = ApiManager.USER_REQUEST_TOKEN;
        this.apiManager.makeAPICall(url, false, body, null, 1, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) {
                // A missing token key here reports failure with null error objects and returns
                // before the trial and subscription flags are touched.
                try {
                    setIdToken(response.getString("id_token"));
                    setAccessToken(response.getString("access_token"));
                    setRefreshToken(response.getString("refresh_token"));
                    resumeSession();
                } catch (Exception e) {
                    apiListener.failed(null, null);
                    return;
                }

                try {
                    // A missing or non-boolean is_trial sets the flag to false rather than keeping
                    // the old value.
                    ProfileManager.this.currentUser.isTrial = response.getBoolean("is_trial");
                } catch (Exception e) {
                    ProfileManager.this.currentUser.isTrial = false;
                }

                try {
                    // is_subscribed follows the same rule: it is set to false when the key is
                    // absent or not a boolean.
                    ProfileManager.this.currentUser.isSubscribed = response.getBoolean("is_subscribed");
                } catch (Exception e) {
                    ProfileManager.this.currentUser.isSubscribed = false;
                }

                apiListener.success(response, null);
            }
            @Override
            public void failed(ApiError error, VolleyError volleyError) { apiListener.failed(error, volleyError); }
        });
    }

    /**
     * Send reset password email.
     *
     * @param emailAddress
     * @param apiListener
     */
    public void requestVerifications(String emailAddress, final ApiManager.ApiListener apiListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", emailAddress);
            // The type value marks this verification email as a password reset.
            body.put("type", "reset_password");
        } catch (JSONException e) {
            apiListener.failed(null, null);
        }
        String url = ApiManager.USER_REQUEST_EMAIL;
        this.apiManager.makeAPICall(url, false, body, null, 1, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) { apiListener.success(response, null); }
            @Override
            public void failed(ApiError error, VolleyError volleyError) { apiListener.failed(error, volleyError); }
        });
    }

    /**
     * Reset user password.
     *
     * @param emailAddress
     * @param newPassword
     * @param verificationCode
     * @param currentPassword
     * @param apiListener
     */
    public void resetPassword(String emailAddress, String newPassword, String verificationCode, String currentPassword,final ApiManager.ApiListener apiListener) {
        JSONObject body = new JSONObject();
        try {
            // Only non-null arguments are added. A caller can send an email with a code, or a
            // current_password, as its case needs, and newPassword is always included.
            if(emailAddress != null) body.put("email", emailAddress);
            body.put("password", newPassword);
            if(verificationCode != null) body.put("code", verificationCode);
            if(currentPassword != null) body.put("current_password", currentPassword);
        } catch (JSONException e) { apiListener.failed(null, null); }
        String url = ApiManager.USER_RESET_PASSWORD;
        this.apiManager.makeAPICall(url, false, body, null, 7, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) { apiListener.success(response, null); }
            @Override
            public void failed(ApiError error, VolleyError volleyError) { apiListener.failed(error, volleyError); }
        });
    }

    /**
     * Get user details.
     *
     * @param userId
     * @param apiListener
     */
    public void getUser(String userId, final ApiManager.ApiListener apiListener) {
        // userId is concatenated into the path, so "42" gives USER + "/42".
        String url = ApiManager.USER + "/" + userId;
        this.apiManager.makeAPICall(url, false, null, null, 0, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) {
                try {
                    // org.json returns a JSON null as the text "null" from getString, so that text
                    // is mapped to "".
                    ProfileManager.this.currentUser.bio = response.getString("bio");
                    if(ProfileManager.this.currentUser.bio.equals("null")) {
                        ProfileManager.this.currentUser.bio = "";
                    }
                } catch (Exception e) {
                    // A missing bio also becomes "". Like the line above, this assumes currentUser
                    // is set.
                    ProfileManager.this.currentUser.bio = "";
                }
                apiListener.success(response, null);
            }
            @Override
            public void failed(ApiError error, VolleyError volleyError) {
                // The caller is told about the failure before a 401 triggers logout and the splash
                // restart.
                apiListener.failed(error, volleyError);
                apiErrorLogic(volleyError);
            }
        });
    }

    /**
     * Get other user plain data
     *
     * @param userId
     * @param apiListener
     */
    public void getOtherUser(String userId, final ApiManager.ApiListener apiListener) {
        String url = ApiManager.USER + "/" + userId;
        this.apiManager.makeAPICall(url, false, null, null, 0, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) { apiListener.success(response, null); }
            @Override
            public void failed(ApiError error, VolleyError volleyError) {
                apiListener.failed(error, volleyError);
                apiErrorLogic(volleyError);
            }
        });
    }

    /**
     * Get settings of logged in user.
     *
     * @param apiListener
     */
    public void getSettings(final ApiManager.ApiListener apiListener) {
        String url = ApiManager.SETTINGS;
        this.apiManager.makeAPICall(url, false, null, null, 0, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) {
                try {
                    // Fields are copied in order. If one key is missing, the fields before it keep
                    // their new values, the rest keep their old ones, and bio is reset to "" by
                    // the catch.
                    ProfileManager.this.currentUser.bio = response.getString("bio");
                    if(ProfileManager.this.currentUser.bio.equals("null")) ProfileManager.this.currentUser.bio = "";
                    ProfileManager.this.currentUser.name = response.getString("name");
                    ProfileManager.this.currentUser.firstName = response.getString("first_name");
                    ProfileManager.this.currentUser.lastName = response.getString("last_name");
                    ProfileManager.this.currentUser.email = response.getString("email");
                    ProfileManager.this.currentUser.phoneNumber = response.getString("phone_number");
                    ProfileManager.this.currentUser.countryCode = response.getString("country_code");
                    ProfileManager.this.currentUser.imageKey = response.getString("profile_image");
                    ProfileManager.this.currentUser.username = response.getString("username");
                } catch (Exception e) {
                    ProfileManager.this.currentUser.bio = "";
                }
                apiListener.success(response, null);
            }
            @Override
            public void failed(ApiError error, VolleyError volleyError) {
                apiListener.failed(error, volleyError);
                apiErrorLogic(volleyError);
            }
        });
    }

    /**
     * Update user settings
     *
     * @param firstname
     * @param lastname
     * @param bio
     * @param profileImageKey
     * @param emailAddress
     * @param username
     * @param phoneNumber
     * @param countryCode
     * @param apiListener
     */
    public void updateSettings(String firstname, String lastname, String bio, String profileImageKey, String emailAddress, String username, String phoneNumber, String countryCode, final ApiManager.ApiListener apiListener) {
        JSONObject body = new JSONObject();
        try {
            // Each null argument leaves its key out of the body. currentUser is not updated here;
            // getSettings is what copies settings into it.
            if(firstname != null) body.put("first_name", firstname);
            if(lastname != null) body.put("last_name", lastname);
            if(bio != null) body.put("bio", bio);
            if(profileImageKey != null) body.put("profile_image", profileImageKey);
            if(emailAddress != null) body.put("email", emailAddress);
            if(username != null) body.put("username", username);
            if(phoneNumber != null) body.put("phone_number", phoneNumber);
            if(countryCode != null) body.put("country_code", countryCode);
        } catch (JSONException e) { apiListener.failed(null, null); }
        String url = ApiManager.SETTINGS;
        this.apiManager.makeAPICall(url, false, body, null, 1, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) { apiListener.success(response, null); }
            @Override
            public void failed(ApiError error, VolleyError volleyError) {
                apiListener.failed(error, volleyError);
                apiErrorLogic(volleyError);
            }
        });
    }

    /**
     * Get a user's subscribed and trial state.
     * @param apiListener
     */
    public void getSubscriptionStatus(final ApiManager.ApiListener apiListener){
        String url = ApiManager.IAP_PRODUCTS_SUBSCRIBED;
        this.apiManager.makeAPICall(url, false, null, null, 0, this.context, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray responseArray) {
                try {
                    // If currentUser is null, this access throws and the catch then checks for
                    // null, so the flags are written only when a user exists.
                    ProfileManager.this.currentUser.isTrial = response.getBoolean("is_trial");
                } catch (Exception e) {
                    if(ProfileManager.this.currentUser != null) ProfileManager.this.currentUser.isTrial = false;
                }

                try {
                    ProfileManager.this.currentUser.isSubscribed = response.getBoolean("is_subscribed");
                } catch (Exception e) {
                    if(ProfileManager.this.currentUser != null) ProfileManager.this.currentUser.isSubscribed = false;
                }
                // Unlike the other wrappers, this one forwards the response array as well.
                apiListener.success(response, responseArray);
            }
            @Override
            public void failed(ApiError error, VolleyError volleyError) { apiListener.failed(error, volleyError); }
        });
    }

    //endregion
}

package com.zenmerel.gthx.managers;

// The app's API client: every server call goes through makeAPICall, on the Volley queue.

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.zenmerel.gthx.BuildConfig;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.network.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ApiManager {

    /** Set by SharedPreferencesManager.setApiHost(); read at every call. */
    public static String API_HOST;

    // Paths below API_HOST (makeAPICall puts the current host in front). Their endings follow how
    // ContentManager and ProfileManager join them: a trailing "/" where an id is appended, "%s" where
    // String.format fills one in, "?" where parameters are appended, nothing where "?" or "/" is added.
    public static final String USER = "/users";
    public static final String EMAIL_AVAILABILITY = "/users/availability/";
    public static final String USER_REQUEST_TOKEN = "/users/tokens";
    public static final String USER_REQUEST_EMAIL = "/users/verifications";
    public static final String USER_VERIFY_EMAIL = "/users/verify-email";
    public static final String USER_RESET_PASSWORD = "/users/password";
    public static final String SETTINGS = "/settings";
    public static final String DEVICES = "/devices";
    public static final String UPLOAD_URL = "/uploads/presigned?";
    public static final String IAP_PRODUCTS = "/iap/products";
    public static final String IAP_PRODUCTS_SUBSCRIBED = "/iap/products/subscribed";
    public static final String IAP_RECEIPTS = "/iap/receipts";
    public static final String CONTENT_HOME = "/content/home";
    public static final String CONTENT_FIRST_RUN = "/content/first-run";
    public static final String CONTENT_FIRST_RUN_RESTORE = "/content/first-run/restore";
    public static final String CONTENT_ACTION = "/content/actions";
    public static final String CONTENT_EVENTS = "/content/events";
    public static final String CONTENT_QUICK_THANKS = "/content/quick-thanks";
    public static final String CONTENT_CLICKS = "/content/clicks/";
    public static final String CONTENT_ADD_COMMENT = "/content/comments";
    public static final String CONTENT_COMMENTS_REPLIES = "/content/comments/%s/replies";
    public static final String CONTENT_FOLLOWINGS = "/content/followings";
    public static final String CONTENT_ACTIVITY = "/content/activity";
    public static final String CONTENT_ACTIVITY_DAYS = "/content/activity/days/";
    public static final String CONTENT_ASSETS = "/content/assets";
    public static final String CONTENT_LEADERS = "/content/leaders/";
    public static final String CONTENT_COURSES = "/content/courses/";
    public static final String CONTENT_DISCOVER = "/content/discover";
    public static final String CONTENT_JOURNEY = "/content/journey";
    public static final String CONTENT_JOURNEY_USER = "/content/journey/users/%s";
    public static final String CONTENT_JOURNEY_LEADER = "/content/journey/leaders/%s";
    public static final String CONTENT_JOURNEY_CLICK = "/content/journey/clicks/%s";
    public static final String CONTENT_JOURNEY_USER_PUBLIC = "/content/journey/public";
    public static final String CONTENT_JOURNEY_USER_PUBLIC_ID = "/content/journey/public/%s";

    /**
     * Answer of makeAPICall, on the main thread. success gets (object, null), or (null, array) for an
     * array call. failed always gets an ApiError; the VolleyError carries the status code
     * (networkResponse.statusCode) when the server answered.
     */
    public interface ApiListener {
        void success(JSONObject response, JSONArray responseArray);

        void failed(ApiError apiError, VolleyError volleyError);
    }

    private static Boolean patchSupported;

    private Context context;

    public ApiManager(Context context) {
        this.context = context;
    }

    public String getVersionName() {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName != null ? versionName : BuildConfig.VERSION_NAME;
    }

    /**
     * @param url       a path constant (joined as the callers do), or an absolute URL (Google Places), sent unchanged
     * @param isArray   true when the answer is a JSON array
     * @param body      the JSON body of an object call, or null
     * @param arrayBody the JSON body of an array call, or null
     * @param method    a Volley Request.Method value
     */
    public void makeAPICall(String url, boolean isArray, JSONObject body, JSONArray arrayBody, int method,
                            Context context, final ApiListener listener) {
        final Map<String, String> headers = new HashMap<>();
        if (!url.startsWith("http")) {
            // Read the token first: it also makes SharedPreferencesManager set API_HOST.
            String accessToken = SharedPreferencesManager.INSTANCE.getSharedPreferences()
                    .getString(SharedPreferencesManager.USER_ACCESS_TOKEN, "");
            if (accessToken != null && !accessToken.isEmpty()) {
                headers.put("Authorization", "Bearer " + accessToken);
            }
            url = API_HOST + url;
        }
        // A JVM's HttpURLConnection refuses PATCH (Android's accepts it): send POST with the usual override header.
        if (method == Request.Method.PATCH && !isPatchSupported()) {
            method = Request.Method.POST;
            headers.put("X-HTTP-Method-Override", "PATCH");
        }
        System.out.println("ApiManager - makeAPICall " + method + " " + url);

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("ApiManager - makeAPICall error " + error);
                listener.failed(toApiError(error), error);
            }
        };
        Request<?> request;
        if (isArray) {
            request = new JsonArrayRequest(method, url, arrayBody, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    listener.success(null, response);
                }
            }, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            };
        } else {
            request = new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    listener.success(response, null);
                }
            }, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            };
        }
        request.setShouldCache(false);
        // No retry of calls that change data: a retried timeout would post twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, method == Request.Method.GET ? 1 : 0, 1f));
        VolleySingleton.getInstance(context != null ? context : this.context).getRequestQueue().add(request);
    }

    /**
     * The error body's {status, errcode, error}, or, without a readable body, status false, errcode ""
     * and the exception's message. Never null, errcode never null.
     */
    private static ApiError toApiError(VolleyError volleyError) {
        ApiError apiError = null;
        try {
            apiError = new Gson().fromJson(new String(volleyError.networkResponse.data, "UTF-8"), ApiError.class);
        } catch (Exception e) {
        }
        if (apiError == null) {
            apiError = new ApiError();
            apiError.error = volleyError.getMessage() != null ? volleyError.getMessage() : volleyError.toString();
        }
        if (apiError.errcode == null) {
            apiError.errcode = "";
        }
        return apiError;
    }

    private static synchronized boolean isPatchSupported() {
        if (patchSupported == null) {
            try {
                ((HttpURLConnection) new URL("http://localhost/").openConnection()).setRequestMethod("PATCH");
                patchSupported = true;
            } catch (Exception e) {
                patchSupported = false;
            }
        }
        return patchSupported;
    }
}

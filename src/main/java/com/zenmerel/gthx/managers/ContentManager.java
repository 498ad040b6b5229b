package com.zenmerel.gthx.managers;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.zenmerel.gthx.global.GThxApplication;
import com.zenmerel.gthx.models.ApiError;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enum's single constant makes this a process-wide singleton. The constructor runs once, on
 * first use of INSTANCE.
 */
public enum ContentManager {
    INSTANCE;

    private static final String TAG = "ContentManager";

    /**
     * These strings are the values accepted for the type argument of listAssets.
     */
    public static String ASSET_ITEM_TYPE_HOME            = "home";
    public static String ASSET_ITEM_TYPE_GIF             = "gifs";
    public static String ASSET_ITEM_TYPE_STICKER         = "stickers";

    private Context              context;
    private ApiManager           apiManager;

    /**
     * The application object is fetched once here and kept as the context. One ApiManager is then
     * shared by every request made through this manager.
     */
    ContentManager() {
        context = GThxApplication.getInstance();
        apiManager = new ApiManager(context);
    }

    /**
     * List goals for the first run tutorial
     * @param apiListener listener for success and failure
     */

    public void listFirstRunGoals(final ApiManager.ApiListener apiListener){

        String url = ApiManager.CONTENT_FIRST_RUN;

        // The outer listener gets only the response object; the list argument is always passed as
        // null.
        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        System.out.println("ContentManager - listFirstRunGoals success "+apiResponse);
                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - listFirstRunGoals error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        // The caller is notified first, and ProfileManager's shared handling of
                        // the Volley error runs after that.
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Restore first run goals
     * @param apiListener listener for success and failure
     */

    public void restoreFirstRun(final ApiManager.ApiListener apiListener){

        String url = ApiManager.CONTENT_FIRST_RUN_RESTORE;

        // This restore is sent as a POST with no body.
        apiManager.makeAPICall(url, false, null, null,
                Request.Method.POST, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Adds a new action to the database
     * @param actionName name of the action
     * @param objectType object type - user, click or comment
     * @param objectId id of thne object
     * @param apiListener listener for success and failure
     */

    public void addAction(String actionName, String objectType, String objectId, final ApiManager.ApiListener apiListener){

        JSONObject paramsObject = new JSONObject();

        try {
            // The action name, object type and id are sent together. Null values leave their key
            // out of the body.
            paramsObject.put("action", actionName);
            paramsObject.put("object_type", objectType);
            paramsObject.put("object_id", objectId);
        } catch (JSONException e) {
            apiListener.failed(null, null);
        }

        String url = ApiManager.CONTENT_ACTION;

        apiManager.makeAPICall(url, false, paramsObject, null,
                Request.Method.POST, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        System.out.println("ContentManager - addAction success "+apiResponse);
                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - addAction error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Adds a new event to the database
     * @param type name of the event
     * @param objectType object type - user, click or comment
     * @param objectId id of thne object
     * @param apiListener listener for success and failure
     */

    public void addEvent(String type, String objectType, String objectId, final ApiManager.ApiListener apiListener){

        JSONObject paramsObject = new JSONObject();

        try {
            // This body matches addAction except that the name goes under "type" instead of
            // "action".
            paramsObject.put("type", type);
            paramsObject.put("object_type", objectType);
            paramsObject.put("object_id", objectId);
        } catch (JSONException e) {
            apiListener.failed(null, null);
        }

        String url = ApiManager.CONTENT_EVENTS;

        apiManager.makeAPICall(url, false, paramsObject, null,
                Request.Method.POST, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        System.out.println("ContentManager - addEvent success "+apiResponse);
                        // The callbacks allow a null listener. When it is null, failures also skip
                        // ProfileManager's apiErrorLogic.
                        if (apiListener!=null)
                            apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - addEvent error "+apiError);
                        // apiErrorLogic runs only when a listener was given, so a call with no
                        // listener gets no shared error handling.
                        if (apiListener!=null) {
                            apiListener.failed(apiError, volleyError);
                            ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                        }
                    }
                });

    }

    /**
     * Sends a quick thanks clcick
     * @param apiListener listener for success and failure
     */

    public void sendQuickThanks(final ApiManager.ApiListener apiListener){

        String url = ApiManager.CONTENT_QUICK_THANKS;

        // This POST carries no body, so the server records the thanks without any extra fields.
        apiManager.makeAPICall(url, false, null, null,
                Request.Method.POST, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {

                        System.out.println("ContentManager - sendQuickThanks success "+apiResponse);

                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - sendQuickThanks error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Adds a new click to the database
     * @param imageUrl gif or sticker URL
     * @param to to whom the gthx is for
     * @param inReplyTo peple reply to which the gthx is sent
     * @param audioUrl url of the click's audio
     * @param videoUrl url of the clcik's video
     * @param duration duration of the audio or video, -1 to omit
     * @param isPublic is the click public or not
     * @param quickThanksId id of the quick thanks item
     * @param s3KeyPrefix prefix of the uploaded files
     * @param apiListener listener for success and failure
     */

    public void addClick(String imageUrl, String to, String inReplyTo, String audioUrl, String videoUrl, int duration, boolean isPublic, String quickThanksId, String s3KeyPrefix, final ApiManager.ApiListener apiListener){

        JSONObject paramsObject = new JSONObject();

        try {
            // The app version from ApiManager is sent with every click, whatever other fields are
            // present.
            paramsObject.put("app_version", apiManager.getVersionName());
            // The server receives the privacy flag as the string "Y" or "N", not as a JSON
            // boolean.
            paramsObject.put("is_public", isPublic ? "Y" : "N");
            // Only null drops s3_prefix; an empty prefix is still sent. The other text fields
            // below are left out when null or empty.
            if (s3KeyPrefix!=null)
                paramsObject.put("s3_prefix", s3KeyPrefix);

            // content
            if (imageUrl!=null && !imageUrl.isEmpty())
                paramsObject.put("image_url", imageUrl);

            // -1 is the only value that leaves out duration. 0 and other negative values are sent.
            if (duration!=-1)
                paramsObject.put("duration", duration);

            // people

            if (to!=null && !to.isEmpty())
                paramsObject.put("to", to);

            if (inReplyTo!=null && !inReplyTo.isEmpty())
                paramsObject.put("in_reply_to", inReplyTo);

            // multimedia
            if (audioUrl!=null && !audioUrl.isEmpty())
                paramsObject.put("audio_url", audioUrl);

            if (videoUrl!=null && !videoUrl.isEmpty())
                paramsObject.put("video_url", videoUrl);

            if (quickThanksId!=null && !quickThanksId.isEmpty())
                paramsObject.put("quickthanks_id", quickThanksId);

        } catch (JSONException e) {
            apiListener.failed(null, null);
        }

        String url = ApiManager.CONTENT_CLICKS;

        apiManager.makeAPICall(url, false, paramsObject, null,
                Request.Method.POST, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {

                        System.out.println("ContentManager - addClick success "+apiResponse);

                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {

                        System.out.println("ContentManager - addClick error "+apiError);

                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });


    }

    /**
     * Deletes a click
     * @param clickId  id of the click to delete
     * @param apiListener listener for success and failure
     */

    public void deleteClick(String clickId, final ApiManager.ApiListener apiListener){

        // The id is appended straight after CONTENT_CLICKS, and no separator is added here.
        String url = ApiManager.CONTENT_CLICKS +clickId;

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.DELETE, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {

                        System.out.println("ContentManager - deleteClick success "+apiResponse);

                        apiListener.success(apiResponse, null);

                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - deleteClick error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Updates a click
     * @param clickId id of the click
     * @param togglePrivacy privacy toggle flag, null to omit
     * @param transcript transcript text, null to omit
     * @param clickReceived received flag, null to omit
     * @param apiListener listener for success and failure
     */

    public void updateClick(String clickId, Boolean togglePrivacy, String transcript, Boolean clickReceived, final ApiManager.ApiListener apiListener){

        String url = ApiManager.CONTENT_CLICKS+clickId;

        JSONObject paramsObject = new JSONObject();

        try {

            // Only non-null arguments are added, so this PATCH body changes just the fields given.
            // Passing all nulls sends an empty object.
            if (togglePrivacy!=null)
                paramsObject.put("toggle_privacy", togglePrivacy);

            // Only null omits the transcript, so an empty string is sent and reaches the server as
            // an empty transcript.
            if (transcript!=null)
                paramsObject.put("transcript", transcript);

            if (clickReceived!=null)
                paramsObject.put("click_received", clickReceived);

        } catch (Exception e) {
        }

        apiManager.makeAPICall(url, false, paramsObject, null,
                Request.Method.PATCH, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        System.out.println("ContentManager - updateClick success "+apiResponse);
                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - updateClick error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * List all comments for a click
     * @param clickId id of the clcik
     * @param apiListener listener for success and failure
     */

    public void listClickComments(String clickId, final ApiManager.ApiListener apiListener){

        // Comments are read from a sub-path of the click, so clickId must be a bare id, ready to
        // go in a path.
        String url = ApiManager.CONTENT_CLICKS +clickId+"/comments";

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {

                        System.out.println("ContentManager - listClickComments success "+apiResponse);

                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - listClickComments error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * List all replies for an comment
     * @param commentId id of the comment
     * @param apiListener listener for success and failure
     */

    public void listCommentReplies(String commentId, final ApiManager.ApiListener apiListener){

        // CONTENT_COMMENTS_REPLIES is used as a format pattern, and commentId fills its
        // placeholder.
        String url = String.format(ApiManager.CONTENT_COMMENTS_REPLIES, commentId);

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {

                        System.out.println("ContentManager - listCommentReplies success "+apiResponse);

                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - listCommentReplies error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Adds a new comment
     * @param objectId id of the object the comment is for
     * @param comment comment text
     * @param parentCommentId parent comment id
     * @param objectType object type, defaults to click
     * @param apiListener listener for success and failure
     */

    public void addComment(String objectId, String comment, String parentCommentId, String objectType,
                           final ApiManager.ApiListener apiListener){

        String url = ApiManager.CONTENT_ADD_COMMENT;

        JSONObject paramsObject = new JSONObject();

        try {
            // A null objectType is sent as "click". Any other value, including an empty string, is
            // sent unchanged.
            paramsObject.put("object_type", objectType==null ? "click" : objectType);
            // With org.json, putting a null value leaves the key out, so a null parentCommentId
            // sends no parent_comment_id field. The same applies to a null objectId or comment.
            paramsObject.put("parent_comment_id", parentCommentId);
            paramsObject.put("object_id", objectId);
            paramsObject.put("comment", comment);
        } catch (Exception e) {
        }

        apiManager.makeAPICall(url, false, paramsObject, null,
                Request.Method.POST, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        System.out.println("ContentManager - addComment success "+apiResponse);
                        // Both callbacks allow a null apiListener. With none, the error is only
                        // printed and apiErrorLogic is not called.
                        if (apiListener!=null)
                            apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - addComment error "+apiError);
                        if (apiListener!=null) {
                            apiListener.failed(apiError, volleyError);
                            ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                        }
                    }
                });

    }

    /**
     * Requests to follow a user
     * @param userId id of the user
     * @param leaderId leader id
     * @param courseId if it's a course request
     * @param email if the request in an user with an email
     * @param toggle toggle flag
     * @param goal purpose of following
     * @param apiListener listener for success and failure
     */

    public void requestFollower(String userId, String leaderId, String courseId, String email, Boolean toggle,
                                String goal, final ApiManager.ApiListener apiListener) {

        JSONObject paramsObject = new JSONObject();

        try {

            // user or leader
            if (userId!=null && !userId.isEmpty())
                paramsObject.put("user_id", userId);

            // User and leader ids are independent. Both are sent when both are non-empty, and
            // neither is required by this method.
            if (leaderId!=null && !leaderId.isEmpty())
                paramsObject.put("leader_id", leaderId);

            // course
            if (courseId!=null && !courseId.isEmpty())
                paramsObject.put("course_id", courseId);

            // email and toggle
            if (email!=null && !email.isEmpty())
                paramsObject.put("email", email);

            // toggle is a Boolean so that null can mean "not sent". TRUE and FALSE are both sent
            // as JSON booleans.
            if (toggle!=null)
                paramsObject.put("toggle", toggle);

            // goal

            if (goal!=null && !goal.isEmpty())
                paramsObject.put("goal", goal);

        } catch (JSONException e) {
            apiListener.failed(null, null);
        }

        String url = ApiManager.CONTENT_FOLLOWINGS;

        apiManager.makeAPICall(url, false, paramsObject, null,
                Request.Method.POST, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {

                        System.out.println("ContentManager - requestFollower success "+apiResponse);

                        // As in addEvent, a null listener is tolerated here, and with it the
                        // shared error handling is skipped.
                        if (apiListener!=null)
                            apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - requestFollower error "+apiError);
                        if (apiListener!=null) {
                            apiListener.failed(apiError, volleyError);
                            ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                        }
                    }
                });

    }

    /**
     * List users
     * @param query search keyword
     * @param count number of records
     * @param apiListener listener for success and failure
     */

    public void getUsers(String query, int count, final ApiManager.ApiListener apiListener){

        String url = ApiManager.USER;

        // The query string is built in parts. For example, query "ann" with count 10 gives
        // "?q=ann&n=10", count -1 with query "ann" gives "?q=ann", and a null query with count 10
        // gives "?n=10". An empty, non-null query still adds "q=". The query is URL-encoded.
        if (query!=null || count != -1)
            url += "?";
        if (query!=null)
            url += "q="+Uri.encode(query);

        if (count != -1)
            url += (query!=null ? "&" : "") + "n="+count;

        // This is the only call here that passes true as the second argument. Its success hands
        // back the list and a null object, the reverse of most other methods.
        apiManager.makeAPICall(url, true, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        System.out.println("ContentManager - getUsers success "+apiList);
                        apiListener.success(null, apiList);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - getUsers error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Get activity feed
     * @param apiListener listener for success and failure
     */

    public void getActivity(final ApiManager.ApiListener apiListener){

        String url = ApiManager.CONTENT_ACTIVITY;

        // The activity feed takes no parameters. Only the response object is forwarded.
        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    public void getActivityDays(int month, int year, final ApiManager.ApiListener apiListener){

        // The path puts year before month, the reverse of the parameter order. For example, month
        // 3 and year 2020 give CONTENT_ACTIVITY_DAYS + "2020/3". Both numbers are appended as is,
        // with no separator before the first.
        String url = ApiManager.CONTENT_ACTIVITY_DAYS + year + "/" + month;

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Lists all assets given a query and a type of resource
     * @param type name of resource type [home, gifs, stickers]
     * @param query the query name
     * @param count number of records
     * @param nextToken next page token
     * @param apiListener listener for success and failure
     */

    public void listAssets(String type, String query, int count, int nextToken, final ApiManager.ApiListener apiListener){

        String parameters = "";

        // Each filter is added only when present. Type "gifs", query "cat", count 20 and nextToken
        // -1 give CONTENT_ASSETS + "?type=gifs&query=cat&n=20". With nothing set, no "?" is added.
        if (type!=null && !type.isEmpty())
            parameters += "type="+type;

        if (query!=null && !query.isEmpty())
            parameters += "&query="+query;

        // Any negative count leaves out n, while 0 is sent as "n=0". nextToken follows the same
        // rule below.
        if (count > -1)
            parameters += "&n="+count;

        if (nextToken>-1)
            parameters +="&next_token="+nextToken;

        String url = parameters.length()>0 ? ApiManager.CONTENT_ASSETS+"?"+parameters : ApiManager.CONTENT_ASSETS;

        System.out.println("ContentManager - listAssets url" + url);

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        System.out.println("ContentManager - listAssets success "+apiResponse);
                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - listAssets error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Get home page items
     * @param apiListener listener for success and failure
     */

    public void getHome(final ApiManager.ApiListener apiListener){

        // The home items take no parameters. On failure, the listener is notified before the
        // shared handling runs.
        String url = ApiManager.CONTENT_HOME;

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Get leader information
     * @param leaderId id of the leader
     * @param apiListener listener for success and failure
     */

    public void getLeader(String leaderId, final ApiManager.ApiListener apiListener){

        // The leader id is appended straight after CONTENT_LEADERS.
        String url = ApiManager.CONTENT_LEADERS + leaderId;

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        System.out.println("ContentManager - getLeader success "+apiResponse);
                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - getLeader error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Get course information
     * @param courseId id of the course
     * @param sectionId the section if exists
     * @param apiListener listener for success and failure
     */

    public void getCourse(String courseId, String sectionId, final ApiManager.ApiListener apiListener){

        String url = ApiManager.CONTENT_COURSES + courseId;
        // A null sectionId requests the whole course. Any other value is added as a further path
        // segment.
        url = sectionId!=null ? url+"/"+sectionId : url;

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        // Callbacks check for a null listener, and apiErrorLogic only runs when
                        // one was given.
                        if (apiListener!=null)
                            apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        if (apiListener!=null) {
                            apiListener.failed(apiError, volleyError);
                            ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                        }
                    }
                });

    }

    /**
     * List discovery items
     * @param query query string
     * @param tag tag string
     * @param apiListener listener for success and failure
     */

    public void listDiscovery(String query, String tag, String filter, final ApiManager.ApiListener apiListener){

        String url = ApiManager.CONTENT_DISCOVER;

        // query and tag must not be null, since isEmpty() is called on both. An empty string
        // leaves that parameter out: query "" with tag "x" gives "?tag=x", and both empty give no
        // "?" at all.
        if (!query.isEmpty() || !tag.isEmpty())
            url += "?";
        if (!query.isEmpty())
            url += "q="+Uri.encode(query);

        if (!tag.isEmpty())
            url += (!query.isEmpty() ? "&" : "") + "tag="+Uri.encode(tag);

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {

                        System.out.println("ContentManager - listDiscovery success "+apiResponse);

                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - listDiscovery error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * List journey items
     * @param apiListener listener for success and failure
     */

    public void listJourney(final ApiManager.ApiListener apiListener){

        String url = ApiManager.CONTENT_JOURNEY;

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {

                        System.out.println("ContentManager - listJourney success "+apiResponse);

                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - listJourney error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Get a user's journey which is a list of gratitude clicks to the screen
     * The timeline of a user's gratitude
     * @param userPublicId id of the user
     * @param leaderId id of the leader
     * @param isPublic whether to get the public journey
     * @param dateDate date to get clicks
     * @param clickId id of the click
     * @param nextToken token to get next page
     * @param apiListener listener for success and failure
     */

    public void getJourney(String userPublicId, String leaderId, Boolean isPublic,
                           Date dateDate, String clickId, String nextToken, final ApiManager.ApiListener apiListener){

        JSONObject paramsObject = new JSONObject();

        try {
            paramsObject.put("next_token", nextToken);
        } catch (JSONException e) {
            apiListener.failed(null, null);
        }

        String url = "";

        // isPublic is unboxed here whenever userPublicId is null or empty, so a null isPublic
        // throws a NullPointerException. Callers must always pass TRUE or FALSE. The branches are
        // tried in order and the first match wins. With isPublic set, a non-empty userPublicId
        // selects that user's public journey, and without an id the generic public path is used.
        // leaderId, then userPublicId, then clickId are only considered when isPublic is false.
        if (userPublicId!=null && !userPublicId.isEmpty() && isPublic)
            url = String.format(ApiManager.CONTENT_JOURNEY_USER_PUBLIC_ID, userPublicId);
        else if (isPublic)
            url = ApiManager.CONTENT_JOURNEY_USER_PUBLIC;
        else if (leaderId!=null && !leaderId.isEmpty())
            url = String.format(ApiManager.CONTENT_JOURNEY_LEADER, leaderId);
        else if (userPublicId!=null && !userPublicId.isEmpty())
            url = String.format(ApiManager.CONTENT_JOURNEY_USER, userPublicId);
        else if (clickId!=null && !clickId.isEmpty())
            url = String.format(ApiManager.CONTENT_JOURNEY_CLICK, clickId);

        //date
        if (dateDate!=null) {

            // GregorianCalendar uses the device's default time zone, so the year, month and day
            // sent are the local day of dateDate, not the UTC day.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(dateDate);

            // Calendar.MONTH counts from 0, so one is added to get a calendar month. Month and day
            // are zero-padded to two digits: MONTH 0 with day 7 gives "/<year>/01/07". The segment
            // is appended after whichever journey path was chosen above.
            url += String.format("/%s/%02d/%02d", calendar.get(Calendar.YEAR) + "",
                    calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

        }

        // A GET sends no body, so the next page's token goes in the query.
        if (nextToken!=null && !nextToken.isEmpty())
            url += "?next_token="+Uri.encode(nextToken);

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {

                        System.out.println("ContentManager - getJourney success "+apiResponse);

                        apiListener.success(apiResponse, null);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        System.out.println("ContentManager - getJourney error "+apiError);
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Gets nearby places from Google
     * @param longitude longitude of the location
     * @param latitude latitude of the location
     * @param radius search radius
     * @param apiListener listener for success and failure
     */

    public void getNearbyPlaces(double longitude, double latitude, double radius, final ApiManager.ApiListener apiListener){

        // Callers pass longitude before latitude, but the location parameter lists latitude first,
        // as "lat,lng". Doubles are concatenated with Java's default formatting, so latitude 40.0,
        // longitude -3.5 and radius 1500 give "location=40.0,-3.5&radius=1500.0".
        String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location="+latitude+","+
                longitude+"&radius="+radius+"&rankby=prominence&sensor=true&key="+"YOUR_GOOGLE_PLACES_API_KEY";

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                       // Unlike most methods here, both the object and the list from the response
                       // are passed through.
                       apiListener.success(apiResponse, apiList);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });


    }

    /**
     * Gets places matching query
     * @param query search input
     * @param sessionToken autocomplete session token
     * @param apiListener listener for success and failure
     */

    public void getPlaces(String query, String sessionToken, final ApiManager.ApiListener apiListener){

        // sessionToken is passed to the Places autocomplete service, which uses it to group
        // successive keystroke queries into one session.
        String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input="+Uri.encode(query)+
                "&key="+"YOUR_GOOGLE_PLACES_API_KEY&sessiontoken="+sessionToken;

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        apiListener.success(apiResponse, apiList);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });


    }

    /**
     * Lists all products in the IAP system
     * @param apiListener listener for success and failure
     */

    public void listProducts(final ApiManager.ApiListener apiListener){

        String url = ApiManager.IAP_PRODUCTS;

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        apiListener.success(apiResponse, apiList);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Adds a receipt to the IAP system
     * @param receipt purchase receipt
     * @param productId id of the purchased product
     * @param apiListener listener for success and failure
     */

    public void addReceipt(String receipt, String productId, final ApiManager.ApiListener apiListener){


        String url = ApiManager.IAP_RECEIPTS;

        JSONObject paramsObject = new JSONObject();

        try {
            // The receipt store is always told the purchase came from Google. Only the receipt and
            // product id vary.
            paramsObject.put("type", "google");
            // A null receipt or productId leaves its key out of the body.
            paramsObject.put("receipt", receipt);
            paramsObject.put("product_id", productId);

        } catch (Exception e) {
        }

        // The full request body, including the receipt, is printed to standard output before
        // sending.
        System.out.println("IapManager - addReceipt - parameter "+paramsObject);

        apiManager.makeAPICall(url, false, paramsObject, null,
                Request.Method.POST, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        apiListener.success(apiResponse, apiList);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });

    }

    /**
     * Registers a device for push notifications
     * @param fcmToken firebase messaging token
     * @param udid device token
     */

    public void registerDevice(String fcmToken, String udid){


        String url = ApiManager.DEVICES;

        JSONObject paramsObject = new JSONObject();

        try {
            // Both tokens are sent as given, and a null value leaves its key out.
            paramsObject.put("fcm_token", fcmToken);
            paramsObject.put("device_token", udid);

        } catch (Exception e) {
        }

        // Registration is fire-and-forget. Neither callback does anything, so a failure is not
        // reported and apiErrorLogic is not run.
        apiManager.makeAPICall(url, false, paramsObject, null,
                Request.Method.POST, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                    }
                });

    }

    /**
     * Get signed url parameters
     * @param key upload type
     * @param apiListener listener for success and failure
     */

    public void getPresignedParameters(String key, final ApiManager.ApiListener apiListener){

        // "type=" is appended directly to UPLOAD_URL, and no "?" is added here. For example, key
        // "audio" gives UPLOAD_URL + "type=audio&method=post".
        String url = ApiManager.UPLOAD_URL+"type="+key+"&method=post";

        apiManager.makeAPICall(url, false, null, null,
                Request.Method.GET, context, new ApiManager.ApiListener() {

                    @Override
                    public void success(JSONObject apiResponse, JSONArray apiList) {
                        apiListener.success(apiResponse, apiList);
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                        apiListener.failed(apiError, volleyError);
                        ProfileManager.INSTANCE.apiErrorLogic(volleyError);
                    }
                });


    }


}

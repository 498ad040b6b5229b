/*
 * Shows the detail page for either a course or a leader, chosen by the id passed in the intent
 * extras. onCreate looks up the widgets, hides the media area, builds a looping ExoPlayer without
 * controls and shows a one-time tooltip. onResume fetches the item through ContentManager, and a
 * successful answer is parsed with Gson into courseItem or leaderItem and drawn by setUpCourse or
 * setUpLeader. The follow button checks isRestricted, sends requestFollower, flips the local
 * follow flag only on success and redraws the icon through toggleFollow. onDestroy releases the
 * player and sets it to null, and the click handlers and the leader callback test for that null
 * before using it.
 */
package com.zenmerel.gthx.main.discover;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.main.discover.session.SessionActivity;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.UserItem;
import com.zenmerel.gthx.network.VolleySingleton;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverDetailActivity extends FragmentActivity {

    /**
     * Intent extra keys. A caller supplies one of the two, and the course id wins if both are
     * present.
     */
    public static final String PARAM_COURSE_ID = "PARAM_COURSE_ID";
    public static final String PARAM_LEADER_ID = "PARAM_LEADER_ID";

    private ImageLoader imageLoader;
    /**
     * Kept in a field so the listener can remove itself once the player first becomes ready.
     */
    private Player.EventListener playerEventListener;
    private String courseId;
    private String leaderId;
    /**
     * At most one of courseItem and leaderItem is filled on a given screen, and toggleFollow,
     * isRestricted and follow check the course first.
     */
    private CourseItem courseItem;
    private UserItem leaderItem;
    private DiscoverDetailAdapter discoverDetailAdapter;

    private FrameLayout videoContainerLayout;
    private PlayerView exoPlayerView;
    private SimpleExoPlayer simpleExoPlayer;

    private NetworkImageView courseImageView;
    private View videoPlayView;
    private ImageButton videoSoundImageButton;
    private ImageView videoPlayImageButton;

    private ImageButton backImageButton;
    private ImageView followAddImageView;
    private TextView nameTextView;
    private TextView descriptionTextView;
    private TextView theSessionTextView;
    private RecyclerView recyclerView;
    private FrameLayout toolTipLayout;
    private Button toolTipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_detail_activity);

        //Initialize widgets
        videoContainerLayout = (FrameLayout) findViewById(R.id.videoContainerLayout);
        exoPlayerView = (PlayerView) findViewById(R.id.exoPlayerView);
        courseImageView = (NetworkImageView) findViewById(R.id.courseImageView);
        videoPlayView = (View) findViewById(R.id.videoPlayView);
        videoSoundImageButton = (ImageButton) findViewById(R.id.videoSoundImageButton);
        videoPlayImageButton = (ImageView) findViewById(R.id.videoPlayImageButton);

        backImageButton = (ImageButton) findViewById(R.id.backImageButton);
        followAddImageView = (ImageView) findViewById(R.id.followAddImageView);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        theSessionTextView = (TextView) findViewById(R.id.theSessionTextView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        toolTipLayout = (FrameLayout) findViewById(R.id.toolTipLayout);
        toolTipButton = (Button) findViewById(R.id.toolTipButton);

        //Initialize default views
        courseImageView.setVisibility(View.GONE);
        videoContainerLayout.setVisibility(View.GONE);
        videoPlayView.setVisibility(View.GONE);
        videoSoundImageButton.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        courseId = getIntent().getStringExtra(PARAM_COURSE_ID);
        leaderId = getIntent().getStringExtra(PARAM_LEADER_ID);

        imageLoader = VolleySingleton.getInstance(this).getImageLoader();

        //Exoplayer
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        simpleExoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        exoPlayerView.setPlayer(simpleExoPlayer);
        exoPlayerView.setUseController(false);

        //Show the tool tip on the first run
        boolean firstRunTip = SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_COURSE", true);
        if(firstRunTip) {

            SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_COURSE", false).commit();
            toolTipLayout.setVisibility(View.VISIBLE);
        }
        else {
            toolTipLayout.setVisibility(View.GONE);
        }

        setOnClickListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, not only the first, so the item is fetched again when the
        // user returns from the session or upsell screens. When neither id was passed, nothing is
        // loaded and the media views stay hidden.
        if(courseId != null) {
            loadDataCourseId();
        }
        else if(leaderId != null) {
            loadDataLeaderId();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any exception from pausing playback is swallowed so that the player view's own onPause
        // still runs.
        try {
            simpleExoPlayer.setPlayWhenReady(false);
        }
        catch (Exception e) {

        }
        exoPlayerView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player is nulled after release so the click handlers' null checks, and those of
        // server answers that arrive after the screen is gone, return early instead of touching a
        // released player.
        exoPlayerView = null;

        //Release the player
        if (simpleExoPlayer != null) {
            simpleExoPlayer.stop();
            simpleExoPlayer.release();

            simpleExoPlayer = null;
        }
    }

    private void setOnClickListener() {

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        videoSoundImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The player is null after onDestroy, so a tap that arrives late does nothing.
                if(simpleExoPlayer == null) {
                    return;
                }
                // Any non-zero volume counts as sound on and is muted to 0. From mute the volume
                // goes back to full (1), and the icon is swapped to match the new state.
                if(simpleExoPlayer.getVolume() != 0f) {

                    simpleExoPlayer.setVolume(0f);
                    videoSoundImageButton.setImageResource(R.drawable.icon_sound_off);
                }
                else {

                    simpleExoPlayer.setVolume(1f);
                    videoSoundImageButton.setImageResource(R.drawable.icon_sound_on);
                }
            }
        });

        videoPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(simpleExoPlayer == null) {
                    return;
                }
                // Toggles play and pause. The play overlay icon is visible only while paused, and
                // INVISIBLE keeps its space in the layout while playing.
                if(simpleExoPlayer.isPlaying()) {

                    simpleExoPlayer.setPlayWhenReady(false);
                    videoPlayImageButton.setVisibility(View.VISIBLE);
                }
                else {

                    simpleExoPlayer.setPlayWhenReady(true);
                    videoPlayImageButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        followAddImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                follow();
            }
        });

        toolTipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toolTipLayout.setVisibility(View.GONE);
            }
        });
    }

    public void loadDataCourseId() {

        ContentManager.INSTANCE.getCourse(
                courseId,
                null,
                new ApiManager.ApiListener() {
                    @Override
                    public void success(JSONObject response, JSONArray responseHeaders) {

                        // setUpCourse reads imageUrl, description and sessions.items straight
                        // away, so the parsed answer has to carry them.
                        Gson gson = new Gson();
                        courseItem = gson.fromJson(response.toString(), CourseItem.class);
                        setUpCourse();
                    }

                    // On failure the previous state is left alone, and only a toast is shown.
                    @Override
                    public void failed(ApiError error, VolleyError volleyError) {

                        // Each resume asks again.
                        Toast.makeText(DiscoverDetailActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void loadDataLeaderId() {

        ContentManager.INSTANCE.getLeader(
                leaderId,
                new ApiManager.ApiListener() {
                    @Override
                    public void success(JSONObject response, JSONArray responseHeaders) {

                        // Returns early when the activity has already been destroyed and the
                        // player released, because setUpLeader hands media to the player.
                        if(simpleExoPlayer == null) {
                            return;
                        }
                        Gson gson = new Gson();
                        leaderItem = gson.fromJson(response.toString(), UserItem.class);
                        setUpLeader();
                    }

                    @Override
                    public void failed(ApiError error, VolleyError volleyError) {

                        // Each resume asks again.
                        Toast.makeText(DiscoverDetailActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void setUpCourse() {

        // An empty imageUrl selects the video layout, and any other value shows the still image
        // loaded through Volley's image loader. The video itself is prepared later in the delayed
        // task whenever transcodedVideoUrl is set, whichever layout is shown.
        if(courseItem.imageUrl.isEmpty()) {
            courseImageView.setVisibility(View.GONE);
            videoContainerLayout.setVisibility(View.VISIBLE);
            videoPlayView.setVisibility(View.VISIBLE);
            videoSoundImageButton.setVisibility(View.VISIBLE);
        }
        else {
            courseImageView.setVisibility(View.VISIBLE);
            videoContainerLayout.setVisibility(View.GONE);
            videoPlayView.setVisibility(View.GONE);
            videoSoundImageButton.setVisibility(View.GONE);

            courseImageView.setImageUrl(courseItem.imageUrl, imageLoader);
        }

        descriptionTextView.setText(courseItem.description);

        // A paid course passes true, so the adapter locks even the free sessions for users without
        // a trial or subscription.
        discoverDetailAdapter = new DiscoverDetailAdapter(this, courseItem.sessions.items, !courseItem.isFree);
        recyclerView.setAdapter(discoverDetailAdapter);
        discoverDetailAdapter.setDiscoverItemListener(new DiscoverDetailAdapter.DiscoverDetailAdapterListener() {
            @Override
            public void itemOnClick(int position) {

                // Trial or subscribed users are never restricted. For other users, a session is
                // restricted unless it is free and its course is free too. For example, a free
                // session in a paid course gives restricted = true, which matches the lock icon
                // the adapter draws.
                boolean restricted = !ProfileManager.INSTANCE.isTrialOrSubscribed();
                if(restricted) {

                    restricted = !courseItem.sessions.items.get(position).isFree;
                    if(courseItem.sessions.items.get(position).isFree) {
                        restricted = !courseItem.isFree;
                    }
                }
                if (restricted) {

                    Intent intent = new Intent();
                    intent.setClass(DiscoverDetailActivity.this, SubscriptionUpsellActivity.class);
                    startActivity(intent);

                    //Log Event
                    String[][] eventProperties = {
                            {"from", courseItem.name}
                    };
                    AnalyticsManager.INSTANCE.logEvent("SUBSCRIPTION_UPSELL_EVENT", eventProperties);
                }
                //Start session activity
                else {

                    Intent intent = new Intent();
                    // The whole CourseItem travels in the intent, so it must be Serializable or
                    // Parcelable, and SessionActivity receives it together with the tapped index.
                    intent.putExtra("PARAM_COURSE", courseItem);
                    intent.putExtra("PARAM_SESSION_INDEX", position);
                    intent.setClass(DiscoverDetailActivity.this, SessionActivity.class);
                    startActivity(intent);

                }
            }
        });

        //Set the minimum height from the number of sessions
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setMinimumHeight((int) (courseItem.sessions.items.size() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics())));

                if(courseItem.transcodedVideoUrl != null && simpleExoPlayer != null) {

                    // Build the media item.
                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(courseItem.transcodedVideoUrl));
                    // Set the media item to be played.
                    simpleExoPlayer.setMediaItem(mediaItem);
                    // Prepare the player.
                    simpleExoPlayer.prepare();

                    // On the first STATE_READY the player seeks to 1 ms and the listener removes
                    // itself, so this runs only once per load. playWhenReady is not set here, so
                    // the video waits for a tap before it plays.
                    playerEventListener = new Player.EventListener() {

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                            //Player ready
                            if(playbackState == Player.STATE_READY) {

                                //Skip forward one ms
                                simpleExoPlayer.seekTo(1);

                                simpleExoPlayer.removeListener(playerEventListener);
                            }
                        }
                    };
                    simpleExoPlayer.addListener(playerEventListener);
                }
            }
        }, 200);

        toggleFollow();
    }

    public void setUpLeader() {

        // A leader always gets the video layout, and videoKey is parsed straight into the media
        // URI.
        courseImageView.setVisibility(View.GONE);
        videoContainerLayout.setVisibility(View.VISIBLE);
        videoPlayView.setVisibility(View.VISIBLE);
        videoSoundImageButton.setVisibility(View.VISIBLE);

        // Build the media item.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(leaderItem.videoKey));
        // Set the media item to be played.
        simpleExoPlayer.setMediaItem(mediaItem);
        // Prepare the player.
        simpleExoPlayer.prepare();

        nameTextView.setText(leaderItem.name);
        descriptionTextView.setText(leaderItem.bioLong);

        // The sessions heading is hidden because a leader page has no session list.
        theSessionTextView.setVisibility(View.GONE);

        toggleFollow();
    }

    /**
     * Is the current user restricted from this content?
     */
    @Override
    public boolean isRestricted() {

        // With no signed-in user this returns false, so the follow path is not blocked.
        if(ProfileManager.INSTANCE.getCurrentUser() == null) {
            return false;
        }

        // Decision order: trial or subscribed users are not restricted. Otherwise, when a course
        // is loaded the answer is whether it is paid, returned at once. When only a leader is
        // loaded the answer is isPremium. With neither loaded the result stays true. For example,
        // an unsubscribed user viewing a non-premium leader gets false.
        boolean restricted = !ProfileManager.INSTANCE.isTrialOrSubscribed();

        //Check if course is free
        if(restricted) {

            if (courseItem != null) {

                restricted = !courseItem.isFree;

                return restricted;
            }
        }

        //Check if leader is premium
        if(restricted) {

            if (leaderItem != null) {

                restricted = leaderItem.isPremium;
            }
        }

        return restricted;
    }

    private void follow() {

        System.out.println("TIGER - follow");

        // Only the restriction decides whether a user may follow, while an already followed course
        // can always be unfollowed. The course is handled before the leader when both are set.
        boolean restricted = isRestricted();

        //Users already following a course can always unfollow; otherwise only users with access can follow
        if( ((courseItem != null) && (courseItem.followed)) ||
                !restricted ) {

            //Add follow
            if(courseItem != null) {

                ContentManager.INSTANCE.requestFollower(
                        null,
                        null,
                        courseItem.courseId,
                        null,
                        true,
                        null,
                        new ApiManager.ApiListener() {
                            @Override
                            public void success(JSONObject response, JSONArray responseHeaders) {

                                // The new status is the opposite of the local flag, and it is
                                // applied only after the server succeeds. On failure the flag and
                                // icon are left as they were.
                                boolean newFollowedStatus = !courseItem.followed;

                                // On unfollow, every session is marked unavailable, and the list
                                // is refreshed afterwards so the rows redraw from the changed
                                // items.
                                if(!newFollowedStatus) {

                                    try {
                                        for (int i = 0; i < courseItem.sessions.items.size(); i++) {

                                            courseItem.sessions.items.get(i).isAvailable = false;
                                        }
                                    }
                                    catch(Exception e) {

                                        System.out.println("DiscoveryDetail - requestFollower success crash " + e);
                                    }
                                }
                                courseItem.followed = newFollowedStatus;
                                toggleFollow();

                                discoverDetailAdapter.notifyDataSetChanged();

                                //Log Event
                                String[][] eventProperties = {
                                        {"course_id", courseItem.courseId}
                                };
                                // The event name follows the new status: FOLLOW after following
                                // and UNFOLLOW after unfollowing.
                                AnalyticsManager.INSTANCE.logEvent(newFollowedStatus ? "FOLLOW_COURSE_EVENT" : "UNFOLLOW_COURSE_EVENT", eventProperties);
                            }

                            @Override
                            public void failed(ApiError error, VolleyError volleyError) {

                            }
                        }
                );
            }
            else if(leaderItem != null) {

                ContentManager.INSTANCE.requestFollower(
                        null,
                        leaderId,
                        null,
                        null,
                        true,
                        null,
                        new ApiManager.ApiListener() {
                            @Override
                            public void success(JSONObject response, JSONArray responseHeaders) {

                                // The leader's follow flag is flipped locally and the icon
                                // redrawn. The leader page has no session list to refresh.
                                boolean newFollowedStatus = !leaderItem.isFollowed;
                                leaderItem.isFollowed = newFollowedStatus;
                                toggleFollow();
                            }

                            @Override
                            public void failed(ApiError error, VolleyError volleyError) {

                            }
                        }
                );
            }
        }
    }

    private void toggleFollow() {

        // The source of the follow state is the course first, then the leader. With neither loaded
        // it counts as not followed, so the add icon shows.
        boolean followed;
        if(courseItem != null) {
            followed = courseItem.followed;
        }
        else if(leaderItem != null) {
            followed = leaderItem.isFollowed;
        }
        else {
            followed = false;
        }

        if(followed) {
            followAddImageView.setImageResource(R.drawable.icon_remove_button);
        }
        else {
            followAddImageView.setImageResource(R.drawable.icon_add_button);
        }
    }
}

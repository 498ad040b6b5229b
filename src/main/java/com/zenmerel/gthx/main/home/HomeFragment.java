/*
 * Builds the home screen from one home payload that is fetched again on every resume. loadData
 * parses the server JSON with Gson into homeDTO, and loadPage then shows whichever blocks are
 * present and rebuilds each list adapter. The click handlers read homeDTO when they fire, so they
 * act on the latest successful load. ProfileManager.isTrialOrSubscribed gates the starter goal and
 * quick thanks features; users without a trial or subscription are sent to
 * SubscriptionUpsellActivity. The tap-thanks goal day lives in shared preferences under one key,
 * and the host activity receives navigation through HomeListener.
 */
package com.zenmerel.gthx.main.home;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.main.discover.DiscoverDetailActivity;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.ShareManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.HomeDTO;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are bound in onCreateView, and most handlers and update methods assume homeDTO has been
 * filled by a successful getHome call.
 */
public class HomeFragment extends Fragment {

    /**
     * Target of both the automatic reset to the top in loadPage and the host-driven scrolls in
     * scrollToFirstRun and scrollToTapYourThx.
     */
    private NestedScrollView scrollView;

    private LinearLayout welcomeLayout;
    private ImageView welcomeCloseImageView;
    private ImageView welcomePlayImageView;
    /**
     * Created lazily on the first play tap and null until then; paused in onPause, and released
     * when the welcome block is closed or the fragment is destroyed.
     */
    private SimpleExoPlayer simpleExoPlayer;

    private FrameLayout firstRunLayout;
    private ImageView firstRunCloseImageView;

    private FrameLayout firstRunButtonLayout;
    private Button firstRunButton;
    private ImageView firstRunLockImageView;

    private TextView quickThanksTitleTextView;
    private TextView quickThanksSubTitleTextView;
    private Button quickThxButton;
    private TextView quickThxQuoteTextView;
    private ImageView quickThanksImageView;
    private TextView quickThanksCountTextView;
    private LinearLayout quickThanksLockLayout;

    private TextView yourAppreciationsTextView;
    private RecyclerView friendsRecyclerView;
    private RecyclerView messagesRecyclerView;
    private RecyclerView shareRecyclerView;
    private RecyclerView adRecyclerView;
    private RecyclerView subscriptionRecyclerView;

    /**
     * Null until the first successful load, then replaced wholesale by each later load; a failed
     * load keeps the previous object.
     */
    private HomeDTO homeDTO;
    private HomeFriendsAdapter homeFriendsAdapter;
    private HomeMessagesAdapter homeMessagesAdapter;
    private HomeShareAdapter homeShareAdapter;
    private HomeAdAdapter homeAdAdapter;
    private HomeSubscriptionAdapter homeSubscriptionAdapter;
    /**
     * Cache file most recently written by shareFriend; it stays null until a share image has
     * loaded.
     */
    private File shareFile;
    /**
     * Set by the host through setHomeListener; every call site checks it for null, so clicks that
     * go to it do nothing until it is set.
     */
    private HomeListener homeListener;

    /**
     * One-shot request from the host. The next loadPage acts on it, and the delayed scroll clears
     * it after running.
     */
    private boolean shouldScrollToTapYouThx;
    /**
     * Starter-pack day used to pick the quick thanks goal event; values 1 to 3 map to their own
     * event names and any other value uses the day 1 name.
     */
    private int tapYourThanksGoalDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating home_fragment when the base Fragment supplies no view;
        // attachToRoot is false because the fragment manager adds the view to its container.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.home_fragment, container, false);
        }
        scrollView = rootView.findViewById(R.id.scrollView);
        welcomeLayout = rootView.findViewById(R.id.welcomeLayout);
        welcomeCloseImageView = rootView.findViewById(R.id.welcomeCloseImageView);
        welcomePlayImageView = rootView.findViewById(R.id.welcomePlayImageView);
        firstRunLayout = rootView.findViewById(R.id.firstRunLayout);
        firstRunCloseImageView = rootView.findViewById(R.id.firstRunCloseImageView);
        firstRunButtonLayout = rootView.findViewById(R.id.firstRunButtonLayout);
        firstRunButton = rootView.findViewById(R.id.firstRunButton);
        firstRunLockImageView = rootView.findViewById(R.id.firstRunLockImageView);
        quickThanksTitleTextView = rootView.findViewById(R.id.quickThanksTitleTextView);
        quickThanksSubTitleTextView = rootView.findViewById(R.id.quickThanksSubTitleTextView);
        quickThxButton = rootView.findViewById(R.id.quickThxButton);
        quickThxQuoteTextView = rootView.findViewById(R.id.quickThxQuoteTextView);
        quickThanksImageView = rootView.findViewById(R.id.quickThanksImageView);
        quickThanksCountTextView = rootView.findViewById(R.id.quickThanksCountTextView);
        quickThanksLockLayout = rootView.findViewById(R.id.quickThanksLockLayout);
        yourAppreciationsTextView = rootView.findViewById(R.id.yourAppreciationsTextView);
        friendsRecyclerView = rootView.findViewById(R.id.friendsRecyclerView);
        messagesRecyclerView = rootView.findViewById(R.id.messagesRecyclerView);
        shareRecyclerView = rootView.findViewById(R.id.shareRecyclerView);
        adRecyclerView = rootView.findViewById(R.id.adRecyclerView);
        subscriptionRecyclerView = rootView.findViewById(R.id.subscriptionRecyclerView);

        // Reset with each new view, so a scroll request made for an earlier view does not carry
        // over.
        shouldScrollToTapYouThx = false;
        // Both blocks start hidden. loadPage only ever makes them visible, when welcome or
        // firstRunGoals is present, and the close buttons hide them again.
        welcomeLayout.setVisibility(View.GONE);
        firstRunLayout.setVisibility(View.GONE);

        // Each RecyclerView gets its own LinearLayoutManager, because a layout manager can be
        // attached to only one RecyclerView.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        friendsRecyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        messagesRecyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        adRecyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        shareRecyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        subscriptionRecyclerView.setLayoutManager(linearLayoutManager);

        SharedPreferences sharedPreferences = SharedPreferencesManager.INSTANCE.getSharedPreferences();
        // Defaults to day 1 when the key has never been written.
        tapYourThanksGoalDay = sharedPreferences.getInt("STARTER_PACK_TAP_THX_DAY", 1);

        // Listeners are attached once per view; because they read homeDTO at click time, they
        // always use the most recent payload.
        setOnClicks();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refreshes counts and lists after returning from other screens.
        loadData();

        try {
            // deleteOnExit only marks the file for removal when the VM exits; the catch covers the
            // case where no share has created the file yet.
            shareFile.deleteOnExit();
        } catch (Exception e) {
            // safe
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Pauses without releasing, so the audio resumes from the same position, and resets
            // the icon to match; the catch covers a player that was never created.
            simpleExoPlayer.setPlayWhenReady(false);
            welcomePlayImageView.setImageResource(R.drawable.icon_play_ring);
        } catch (Exception e) {
            // safe
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // stop(true) resets the player before release frees its resources.
            simpleExoPlayer.stop(true);
            simpleExoPlayer.release();
        } catch (Exception e) {
            // safe
        }
    }

    private void setOnClicks() {
        welcomeCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the block only for now: the next loadPage shows it again if the payload
                // still contains welcome.
                welcomeLayout.setVisibility(View.GONE);

                try {
                    simpleExoPlayer.stop(true);
                    simpleExoPlayer.release();
                    // A welcome block shown again builds a new player on play.
                    simpleExoPlayer = null;
                } catch (Exception e) {
                    // safe
                }

                // The close is reported to the server, and the result is ignored.
                ContentManager.INSTANCE.addEvent("welcome", "audio", "welcome_to_gthx", new ApiManager.ApiListener() {
                    @Override
                    public void success(JSONObject response, JSONArray array) {

                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError error) {
                    }
                });
            }
        });

        welcomePlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first tap builds the player from homeDTO.welcome.audioUrl, so this needs a
                // loaded payload that has a welcome section; later taps only toggle playWhenReady.
                if (simpleExoPlayer == null) {
                    simpleExoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(homeDTO.welcome.audioUrl));
                    simpleExoPlayer.setMediaItem(mediaItem);
                    simpleExoPlayer.setMediaItem(mediaItem);
                    simpleExoPlayer.prepare();
                    simpleExoPlayer.setPlayWhenReady(true);

                    welcomePlayImageView.setImageResource(R.drawable.icon_pause_ring);
                } else {
                    // isPlaying is false while buffering, so a tap during buffering asks to play
                    // again and shows the pause icon rather than pausing.
                    if (simpleExoPlayer.isPlaying()) {
                        simpleExoPlayer.setPlayWhenReady(false);

                        welcomePlayImageView.setImageResource(R.drawable.icon_play_ring);
                    } else {
                        simpleExoPlayer.setPlayWhenReady(true);

                        welcomePlayImageView.setImageResource(R.drawable.icon_pause_ring);
                    }
                }
            }
        });

        firstRunCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the starter block and reports the close, with no callback.
                firstRunLayout.setVisibility(View.GONE);

                ContentManager.INSTANCE.addEvent("first_run", "first_run", "starter_pack", null);
            }
        });

        firstRunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a trial or subscription, the host receives the current day and button text;
                // the day event is logged only for days 1 to 3, and only when a listener is set.
                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    if (homeListener != null) {
                        homeListener.startFirstRunActivity(homeDTO.firstRunGoals.day, homeDTO.firstRunGoals.buttonText);
                        if (homeDTO.firstRunGoals.day >= 1 && homeDTO.firstRunGoals.day <= 3) {
                            ContentManager.INSTANCE.addEvent("first_run", "day", "" + homeDTO.firstRunGoals.day, null);
                        }
                    }
                } else {
                    // Users without a trial or subscription get the upsell screen instead of the
                    // starter flow.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(intent);
                }
            }
        });

        quickThxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    ContentManager.INSTANCE.sendQuickThanks(new ApiManager.ApiListener() {
                        @Override
                        public void success(JSONObject response, JSONArray array) {
                            try {
                                // Expects a response with an integer at count.personal and a
                                // string at quote; a missing key jumps to the catch before any
                                // view changes, but the analytics event below is still logged.
                                homeDTO.quickthx.count = response.getJSONObject("count").getInt("personal");
                                homeDTO.quickthx.quote = response.getString("quote");
                                // Order matters: updateQuickThanks puts the block back into its
                                // button state, so the next two lines must run after it to show
                                // the quote and hide the button.
                                updateQuickThanks();
                                quickThxQuoteTextView.setVisibility(View.VISIBLE);
                                quickThxButton.setVisibility(View.GONE);
                            } catch (Exception e) {
                                // safe
                            }
                            AnalyticsManager.INSTANCE.logEvent("SUBMIT_QUICKTHX_EVENT", null);
                        }

                        @Override
                        public void failed(ApiError apiError, VolleyError error) {

                        }
                    });
                    // Picks the goal event for the current day; for example, day 2 gives
                    // GOAL_TAP_QUICK_THX_DAY_2_EVENT, and day 0 or day 4 falls to the day 1 name.
                    String eventName = "";
                    switch (tapYourThanksGoalDay) {
                        case 1:
                            eventName = "GOAL_TAP_QUICK_THX_DAY_1_EVENT";
                            break;
                        case 2:
                            eventName = "GOAL_TAP_QUICK_THX_DAY_2_EVENT";
                            break;
                        case 3:
                            eventName = "GOAL_TAP_QUICK_THX_DAY_3_EVENT";
                            break;
                        default:
                            eventName = "GOAL_TAP_QUICK_THX_DAY_1_EVENT";
                            break;
                    }
                    // Sent right after sendQuickThanks without waiting for it, so the two
                    // callbacks can arrive in either order.
                    ContentManager.INSTANCE.addEvent("first_run", "item", eventName, new ApiManager.ApiListener() {
                        @Override
                        public void success(JSONObject response, JSONArray array) {
                            // commit writes the new day synchronously before it is read back, so
                            // the field matches storage; for example, day 3 becomes 4, and the
                            // next tap then logs the day 1 name through the default branch.
                            SharedPreferencesManager.INSTANCE.getEditor().putInt("STARTER_PACK_TAP_THX_DAY", tapYourThanksGoalDay + 1).commit();
                            tapYourThanksGoalDay = SharedPreferencesManager.INSTANCE.getSharedPreferences().getInt("STARTER_PACK_TAP_THX_DAY", 1);
                        }

                        @Override
                        public void failed(ApiError apiError, VolleyError error) {
                        }
                    });
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    public void loadData() {
        // On success, the whole response is parsed into a new HomeDTO and the page is rebuilt; on
        // failure, the old data and views stay as they are.
        ContentManager.INSTANCE.getHome(new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject response, JSONArray array) {
                homeDTO = new Gson().fromJson(response.toString(), HomeDTO.class);
                loadPage();

                // Passes the session and badge counts to MainActivity; the catch covers a host of
                // another type or a payload with no count section.
                try {
                    ((MainActivity) getActivity()).updateSessionAndJournalFromPushNotification(homeDTO.count.session, homeDTO.count.badge);
                } catch (Exception e) {
                    // safe
                }
            }

            @Override
            public void failed(ApiError apiError, VolleyError error) {

            }
        });
    }

    private void loadPage() {
        // All update steps share one try, so an exception in an early step skips the steps after
        // it; for example, a payload without quickthx leaves the friends, messages, share, ad and
        // subscription lists as they were.
        try {
            if (homeDTO.welcome != null) {
                welcomeLayout.setVisibility(View.VISIBLE);
            }
            if (homeDTO.firstRunGoals != null) {
                firstRunLayout.setVisibility(View.VISIBLE);
                firstRunButton.setText(homeDTO.firstRunGoals.buttonText);
                // The lock icon shows only for users without a trial or subscription; the button
                // stays clickable and routes them to the upsell screen.
                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    firstRunLockImageView.setVisibility(View.GONE);
                } else {
                    firstRunLockImageView.setVisibility(View.VISIBLE);
                }
            }
            updateQuickThanks();
            updateFriends();
            updateMessages();
            updateShares();
            updateAds();
            updateSubscription();
        } catch (Exception e) {
            // protect against unhandled null fields
        }
        // Runs even when the updates above threw: it either scrolls to the quick thanks block on
        // request, or returns to the top after 200 ms.
        if (scrollView != null) {
            if (shouldScrollToTapYouThx) {
                scrollToTapYourThx();
            } else {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.scrollTo(0, 0);
                        } catch (Exception e) {
                            // safe to ignore
                        }
                    }
                }, 200);
            }
        }
    }

    private void updateQuickThanks() {
        quickThanksTitleTextView.setText(homeDTO.quickthx.title);
        quickThanksSubTitleTextView.setText(homeDTO.quickthx.subtitle);

        quickThxQuoteTextView.setText(homeDTO.quickthx.quote);
        // Every refresh restores the button state and hides the quote; the quick thanks success
        // handler reverses this right afterwards.
        quickThxQuoteTextView.setVisibility(View.GONE);
        quickThxButton.setVisibility(View.VISIBLE);

        String countFormat;
        // Decides the zero padding from the digit count, so the number always shows at least two
        // digits: 7 gives "07", 42 gives "42", and 123 gives "123" because %03d only sets a
        // minimum width.
        if (("" + homeDTO.quickthx.count).length() >= 3) {
            countFormat = "%03d";
        } else {
            countFormat = "%02d";
        }
        quickThanksCountTextView.setText(String.format(countFormat, homeDTO.quickthx.count));
        // Counts 0 to 7 each select their own flower image; any other value, including counts
        // above 7 and negative counts, uses the image for 7.
        switch (homeDTO.quickthx.count) {
            case 0:
                quickThanksImageView.setImageResource(R.drawable.quickthx_flower_00);
                break;
            case 1:
                quickThanksImageView.setImageResource(R.drawable.quickthx_flower_01);
                break;
            case 2:
                quickThanksImageView.setImageResource(R.drawable.quickthx_flower_02);
                break;
            case 3:
                quickThanksImageView.setImageResource(R.drawable.quickthx_flower_03);
                break;
            case 4:
                quickThanksImageView.setImageResource(R.drawable.quickthx_flower_04);
                break;
            case 5:
                quickThanksImageView.setImageResource(R.drawable.quickthx_flower_05);
                break;
            case 6:
                quickThanksImageView.setImageResource(R.drawable.quickthx_flower_06);
                break;
            case 7:
                quickThanksImageView.setImageResource(R.drawable.quickthx_flower_07);
                break;
            default:
                quickThanksImageView.setImageResource(R.drawable.quickthx_flower_07);
                break;
        }

        // The lock overlay covers quick thanks for users without a trial or subscription.
        if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
            quickThanksLockLayout.setVisibility(View.GONE);
        } else {
            quickThanksLockLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateFriends() {
        // The adapter receives the whole newFromFriends array, but both click handlers index into
        // newFromFriends[0].items, so positions refer to items of the first group.
        if (homeDTO.newFromFriends != null) {
            yourAppreciationsTextView.setVisibility(View.VISIBLE);

            homeFriendsAdapter = new HomeFriendsAdapter(getActivity(), homeDTO.newFromFriends);
            friendsRecyclerView.setAdapter(homeFriendsAdapter);
            friendsRecyclerView.setVisibility(View.VISIBLE);

            homeFriendsAdapter.notifyDataSetChanged();

            homeFriendsAdapter.setHomeFriendListener(new HomeFriendsAdapter.HomeFriendListener() {
                @Override
                public void actionOnClick(final int position) {
                    final CourseItem courseItem = homeDTO.newFromFriends[0].items[position];
                    // Only items whose object type is "user" can be appreciated; taps on other
                    // types do nothing.
                    if (courseItem.object.type.equals("user")) {
                        ContentManager.INSTANCE.addAction("appreciate", "click", courseItem.object.extra.click.clickId, new ApiManager.ApiListener() {
                            @Override
                            public void success(JSONObject response, JSONArray array) {
                                Toast.makeText(getContext(), "Appreciated.", Toast.LENGTH_LONG).show();
                                // Marks the item as appreciated in the in-memory payload and
                                // redraws the list; the next load replaces this with the server
                                // state.
                                homeDTO.newFromFriends[0].items[position].object.extra.appreciated = true;
                                homeFriendsAdapter.notifyDataSetChanged();
                                AnalyticsManager.INSTANCE.logEvent("CLICK_APPRECIATE_EVENT", new String[][]{
                                        {"click_id", courseItem.object.extra.click.clickId}
                                });
                            }

                            @Override
                            public void failed(ApiError apiError, VolleyError error) {
                            }
                        });
                    }
                }

                @Override
                public void itemOnClick(int position) {
                    // Analytics keys are o_t and o_id, plus m_id when messageId is non-empty,
                    // otherwise title when the title is non-empty, otherwise one empty entry; an
                    // item that has both a messageId and a title sends only m_id.
                    String[][] baseParams = new String[][]{
                            {"o_t", homeDTO.newFromFriends[0].items[position].object.type},
                            {"o_id", homeDTO.newFromFriends[0].items[position].object.id}
                    };
                    String[][] extraParams;

                    if (homeDTO.newFromFriends[0].items[position].messageId != null && !homeDTO.newFromFriends[0].items[position].messageId.isEmpty()) {
                        extraParams = new String[][]{
                                {"m_id", homeDTO.newFromFriends[0].items[position].messageId}
                        };
                    } else if (homeDTO.newFromFriends[0].items[position].title != null && !homeDTO.newFromFriends[0].items[position].title.isEmpty()) {
                        extraParams = new String[][]{
                                {"title", homeDTO.newFromFriends[0].items[position].title}
                        };
                    } else {
                        extraParams = new String[][]{{}};
                    }
                    // Concatenates the two arrays, so allParams always has three entries: the two
                    // base pairs and one extra.
                    String[][] allParams = new String[baseParams.length + extraParams.length][];
                    System.arraycopy(baseParams, 0, allParams, 0, baseParams.length);
                    System.arraycopy(extraParams, 0, allParams, baseParams.length, extraParams.length);

                    AnalyticsManager.INSTANCE.logEvent("CLICK_HOME_MESSAGE_EVENT", allParams);

                    if (homeListener != null) {
                        // Navigation for friend items is left entirely to the host.
                        homeListener.friendItemClick(homeDTO.newFromFriends[0].items[position]);
                    }
                }
            });
        } else {
            yourAppreciationsTextView.setVisibility(View.GONE);
            friendsRecyclerView.setVisibility(View.GONE);
        }
    }

    private void updateMessages() {
        // There is no else branch here, so when messages is missing, the list keeps its previous
        // adapter and visibility.
        if (homeDTO.messages != null) {
            homeMessagesAdapter = new HomeMessagesAdapter(getActivity(), homeDTO.messages);
            messagesRecyclerView.setAdapter(homeMessagesAdapter);

            homeMessagesAdapter.notifyDataSetChanged();

            homeMessagesAdapter.setHomeMessageListener(new HomeMessagesAdapter.HomeMessageListener() {
                @Override
                public void courseItemClick(CourseItem courseItem) {
                    // Opens the course detail screen by course id and logs both a home-course
                    // click and a course view tagged as coming from home_course.
                    Intent discoverDetailIntent = new Intent();
                    discoverDetailIntent.putExtra("PARAM_COURSE_ID", courseItem.courseId);
                    discoverDetailIntent.setClass(getActivity(), DiscoverDetailActivity.class);
                    startActivity(discoverDetailIntent);

                    AnalyticsManager.INSTANCE.logEvent("CLICK_HOME_COURSE_EVENT", new String[][]{
                            {"course_id", courseItem.courseId}
                    });
                    AnalyticsManager.INSTANCE.logEvent("VIEW_COURSE_EVENT", new String[][]{
                            {"course_id", courseItem.courseId},
                            {"from", "home_course"}
                    });
                }

                @Override
                public void sendThxItemClick(CourseItem.Object.Extra.Friends friend) {
                    // Opens CreatorActivity to thank the chosen friend, with PARAM_IS_WORLD set to
                    // false, and logs the post creation as coming from home.
                    Intent creatorIntent = new Intent();
                    creatorIntent.putExtra(CreatorActivity.PARAM_FROM_USER_ID, friend.userId);
                    creatorIntent.putExtra(CreatorActivity.PARAM_IS_WORLD, false);
                    creatorIntent.setClass(getActivity(), CreatorActivity.class);
                    startActivity(creatorIntent);

                    AnalyticsManager.INSTANCE.logEvent("CREATE_POST_EVENT", new String[][]{
                            {"from", "home"}
                    });
                }

                @Override
                public void programmedItemClick(CourseItem courseItem, int position) {

                    // Builds the same o_t, o_id and then m_id, title or empty entry parameters as
                    // the friend items, then hands the item and its position to the host.
                    String[][] baseParams = new String[][]{
                            {"o_t", courseItem.object.type},
                            {"o_id", courseItem.object.id}
                    };
                    String[][] extraParams;

                    if (courseItem.messageId != null && !courseItem.messageId.isEmpty()) {
                        extraParams = new String[][]{
                                {"m_id", courseItem.messageId}
                        };
                    } else if (courseItem.title != null && !courseItem.title.isEmpty()) {
                        extraParams = new String[][]{
                                {"title", courseItem.title}
                        };
                    } else {
                        extraParams = new String[][]{{}};
                    }
                    String[][] allParams = new String[baseParams.length + extraParams.length][];
                    System.arraycopy(baseParams, 0, allParams, 0, baseParams.length);
                    System.arraycopy(extraParams, 0, allParams, baseParams.length, extraParams.length);

                    AnalyticsManager.INSTANCE.logEvent("CLICK_HOME_MESSAGE_EVENT", allParams);

                    if (homeListener != null) {
                        homeListener.programmedItemClick(courseItem, position);
                    }
                }
            });
        }
    }

    private void updateShares() {
        // Taps on share items go through shareFriend, which may first ask for storage permission
        // instead of sharing.
        if (homeDTO.share != null) {
            homeShareAdapter = new HomeShareAdapter(getActivity(), homeDTO.share);
            shareRecyclerView.setAdapter(homeShareAdapter);
            shareRecyclerView.setVisibility(View.VISIBLE);

            homeShareAdapter.notifyDataSetChanged();

            homeShareAdapter.setHomeShareListener(new HomeShareAdapter.HomeShareListener() {
                @Override
                public void itemOnClick(final int position) {
                    shareFriend(position);
                }
            });
        } else {
            shareRecyclerView.setVisibility(View.GONE);
        }
    }

    private void updateAds() {
        if (homeDTO.ad != null) {
            homeAdAdapter = new HomeAdAdapter(getActivity(), homeDTO.ad);
            adRecyclerView.setAdapter(homeAdAdapter);
            adRecyclerView.setVisibility(View.VISIBLE);

            homeAdAdapter.notifyDataSetChanged();

            homeAdAdapter.setHomeAdListener(new HomeAdAdapter.HomeAdListener() {
                @Override
                public void itemOnClick(final int position) {
                    // Opens the externalLink of the first item of the tapped ad group with
                    // ACTION_VIEW, leaving the choice of handler to the system.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(homeDTO.ad[position].items[0].externalLink));
                    startActivity(browserIntent);
                }
            });
        } else {
            adRecyclerView.setVisibility(View.GONE);
        }
    }

    private void updateSubscription() {
        if (homeDTO.subscription != null) {
            homeSubscriptionAdapter = new HomeSubscriptionAdapter(getActivity(), homeDTO.subscription);
            subscriptionRecyclerView.setAdapter(homeSubscriptionAdapter);
            subscriptionRecyclerView.setVisibility(View.VISIBLE);

            homeSubscriptionAdapter.notifyDataSetChanged();

            homeSubscriptionAdapter.setHomeSubscriptionListener(new HomeSubscriptionAdapter.HomeSubscriptionListener() {
                // Every subscription item opens the same upsell screen, whatever its position.
                @Override
                public void itemOnClick(final int position) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            subscriptionRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any listener set before; passing null stops host navigation for the starter goal,
     * friend item and programmed item clicks.
     */
    public void setHomeListener(HomeListener homeListener) {
        this.homeListener = homeListener;
    }

    public void shareFriend(final int position) {
        // Without write-storage permission, this call only stores the position on MainActivity and
        // requests the permission under REQUEST_SHARE_HOME; no share happens in this call.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ((MainActivity) getActivity()).setShareFriendPosition(position);
            ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, MainActivity.REQUEST_SHARE_HOME);
        } else {
            // Returns quietly when the payload has no share section.
            if (homeDTO.share == null) {
                return;
            }
            // Uses the first item of the tapped share group; the message text is displayText, a
            // space, then shareLink.
            CourseItem courseItem = homeDTO.share[position].items[0];
            final String htmlMessage = courseItem.displayText + " " + courseItem.shareLink;

            // Glide.with(this) ties the bitmap load to this fragment's lifecycle, so the target's
            // callbacks are tied to the fragment.
            Glide.with(this)
                    .asBitmap()
                    .load(courseItem.shareImageKey)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Uri imageUri = null;
                            try {
                                // Each share overwrites the same images/image.png under the app
                                // cache directory, and the field points to that file.
                                File file = new File(getContext().getCacheDir(), "images");
                                file.mkdirs();
                                shareFile = new File(file, "image.png");

                                FileOutputStream fileOutputStream = new FileOutputStream(shareFile);
                                // The quality argument has no effect for PNG, which is lossless.
                                resource.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                                fileOutputStream.flush();
                                fileOutputStream.close();

                                // The content Uri comes from the app's FileProvider authority; if
                                // writing throws an IOException, imageUri stays null and the share
                                // still goes ahead with the text.
                                imageUri = FileProvider.getUriForFile(getActivity(), "co.gthx.fileprovider", shareFile);
                            } catch (IOException e) {

                            }

                            ShareManager.INSTANCE.createShareIntentImageFilterOutGthxApp(getActivity(), htmlMessage, imageUri);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    public void scrollToFirstRun() {
        // Scrolls to the middle of the starter block; for example, with a welcome height of 400 px
        // and a starter height of 300 px, the target is 400 + 150 = 550.
        scrollView.scrollTo(0, welcomeLayout.getHeight() + firstRunLayout.getHeight() / 2);
    }

    public void setShouldScrollToTapYouThx(boolean shouldScrollToTapYouThx) {
        this.shouldScrollToTapYouThx = shouldScrollToTapYouThx;
    }

    public void scrollToTapYourThx() {
        // The 200 ms delay and the clearing of the flag make this the one-shot consumer of
        // shouldScrollToTapYouThx.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The target in pixels is both block heights plus 250; for example, 400 + 300 +
                // 250 = 950.
                scrollView.scrollTo(0, welcomeLayout.getHeight() + firstRunLayout.getHeight() + 250);
                shouldScrollToTapYouThx = false;
            }
        }, 200);
    }

    /**
     * Stores the day and commits it synchronously, so the next onCreateView and the next quick
     * thanks tap both use it.
     */
    public void setTapYourThanksGoalDay(int tapYourThanksGoalDay) {
        this.tapYourThanksGoalDay = tapYourThanksGoalDay;
        SharedPreferencesManager.INSTANCE.getEditor().putInt("STARTER_PACK_TAP_THX_DAY", tapYourThanksGoalDay).commit();
    }

    /**
     * Returns the vertical position of the starter button in window coordinates, which is element
     * 1 of the location array.
     */
    public int getFirstRunButtonOnScreen() {
        int[] location = new int[2];
        firstRunButton.getLocationInWindow(location);
        return location[1];
    }

    public int getFirstRunButtonHeight() {
        // Height in pixels; this is 0 until the button has been laid out.
        return firstRunButton.getHeight();
    }

    /**
     * Host callbacks for navigation that this fragment does not handle itself; every call site
     * checks for a null listener.
     */
    public interface HomeListener {

        /**
         * Receives a tapped message item and its adapter position after the click has been logged.
         */
        void programmedItemClick(CourseItem courseItem, int position);

        /**
         * Receives a tapped item from the first friends group after the click has been logged.
         */
        void friendItemClick(CourseItem courseItem);

        /**
         * Starts the starter flow for the given day, using the payload's button text; it is called
         * only for users with a trial or subscription.
         */
        void startFirstRunActivity(int day, String buttonText);
    }
}

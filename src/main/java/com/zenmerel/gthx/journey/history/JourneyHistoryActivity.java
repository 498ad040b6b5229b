/*
 * Shows one journey's feed items one at a time and lets the viewer page through them, react to
 * them, save them and reply to them. onResume fetches the items through ContentManager.
 * updateFragment then renders the item at currentItem into the centre page of a three-page
 * ViewPager, the date card and the social bar. A swipe lands on page 0 or 2, moves currentItem by
 * one and snaps back to page 1, so the pager never runs out of pages. Post ids that are viewed and
 * engaged with are collected while the screen is open, and onDestroy reports them as distinct
 * counts.
 */
package com.zenmerel.gthx.journey.history;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.comments.FeedItemCommentsActivity;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.global.ViewPagerFragmentAdapter;
import com.zenmerel.gthx.journey.JourneyReplyGifActivity;
import com.zenmerel.gthx.journey.JourneyReplyTextActivity;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.ApiJourneyHistory;
import com.zenmerel.gthx.models.AssetItemList;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.models.UserItem;
import com.zenmerel.gthx.profile.ProfilePublicActivity;
import com.zenmerel.gthx.utils.PopupUtil;
import com.zenmerel.gthx.views.CreatorDateView;
import com.zenmerel.gthx.views.JourneyMoreButton;
import com.zenmerel.gthx.views.SocialView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class JourneyHistoryActivity extends FragmentActivity {
    /**
     * Intent extra keys read in onCreate. PARAM_START_DATE must carry a java.util.Date, because it
     * is cast to Date when read.
     */
    public static String  PARAM_CURRENT_ITEM        = "PARAM_CURRENT_ITEM";
    public static String  PARAM_USER_ID             = "PARAM_USER_ID";
    public static String  PARAM_LEADER_ID           = "PARAM_LEADER_ID";
    public static String  PARAM_IS_PUBLIC           = "PARAM_IS_PUBLIC";
    public static String  PARAM_CLICK_ID            = "PARAM_CLICK_ID";
    public static String  PARAM_PREVIEW_IMAGE_URL   = "PARAM_PREVIEW_IMAGE_URL";
    public static String  PARAM_START_DATE          = "PARAM_START_DATE";

    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult, so the save can resume after a grant.
     */
    private static int REQUEST_CODE_WRITE_PERMISSION    = 1000;

    private ApiJourneyHistory                   apiJourneyHistory;
    /**
     * Items of the loaded journey. This is null until the first successful load, and each load
     * replaces the whole list.
     */
    private ArrayList<ModularFeedItem>          modularFeedItems;
    /**
     * Post ids seen (viewedPosts) and acted on (engagedPosts). The same id may be added many
     * times; onDestroy counts each id once.
     */
    private ArrayList<String>                   viewedPosts;
    private ArrayList<String>                   engagedPosts;
    private ViewPagerFragmentAdapter            viewPagerFragmentAdapter;
    private GifViewFragment                     gifViewFragment;
    /**
     * The three pager pages. Only index 1 is ever given an item; indexes 0 and 2 exist only as
     * swipe targets.
     */
    private FeedItemMediaFragment[]             feedItemMediaFragments;

    private ViewPager           viewPager;
    private ImageButton         closeImageButton;
    private CreatorDateView     creatorDateView;
    private SocialView          socialView;
    private FrameLayout         fragmentHolder;
    private FrameLayout         toolTipsFragmentHolder;

    private int     currentPage;
    /**
     * Index into modularFeedItems of the item shown on the centre page. It comes from
     * PARAM_CURRENT_ITEM and defaults to 0.
     */
    private int     currentItem;
    private boolean isPublic;
    private String  userId;
    private String  leaderId;
    private String  clickId;
    private String  previewImageUrlString;
    private Date    startDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideAllUi();
        setContentView(R.layout.journey_history_fragment);

        this.viewPager                 = findViewById(R.id.viewPager);
        this.closeImageButton          = findViewById(R.id.closeImageButton);
        this.creatorDateView           = findViewById(R.id.creatorDateView);
        this.socialView                = findViewById(R.id.socialView);
        this.fragmentHolder            = findViewById(R.id.fragmentHolder);
        this.toolTipsFragmentHolder    = findViewById(R.id.toolTipsFragmentHolder);

        // initialize state
        this.currentPage                = 0;
        this.currentItem                = this.getIntent().getIntExtra(PARAM_CURRENT_ITEM, 0);
        this.isPublic                   = this.getIntent().getBooleanExtra(PARAM_IS_PUBLIC, false);
        this.userId                     = this.getIntent().getStringExtra(PARAM_USER_ID);
        this.leaderId                   = this.getIntent().getStringExtra(PARAM_LEADER_ID);
        this.clickId                    = this.getIntent().getStringExtra(PARAM_CLICK_ID);
        this.previewImageUrlString      = this.getIntent().getStringExtra(PARAM_PREVIEW_IMAGE_URL);
        // This is null when the extra is absent, and it is passed unchanged to the journey
        // request.
        this.startDate                  = (Date)this.getIntent().getSerializableExtra(PARAM_START_DATE);

        this.gifViewFragment = new GifViewFragment();

        // The GIF picker lives in fragmentHolder and stays hidden until the social bar asks for
        // it.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(this.fragmentHolder.getId(),this.gifViewFragment)
                .commit();

        this.fragmentHolder.setVisibility(View.GONE);

        this.gifViewFragment.setGifViewFragmentListener(new GifViewFragment.GifViewFragmentListener() {
            @Override
            public void overlayOnClick() {
                fragmentHolder.setVisibility(View.GONE);
            }

            @Override
            public void gifOnClick(AssetItemList.AssetItem assetItem) {
                Intent intent = new Intent();
                intent.setClass(JourneyHistoryActivity.this, JourneyReplyGifActivity.class);
                // The reply goes to whichever item is on screen at the moment of the tap.
                intent.putExtra("PARAM_MODULAR_FEED_ITEM", modularFeedItems.get(currentItem));
                intent.putExtra("PARAM_ASSET_ITEM", assetItem);
                startActivity(intent);

                // A GIF reply counts as engagement with the current item.
                engagedPosts.add(modularFeedItems.get(currentItem).id);
            }
        });

        this.feedItemMediaFragments = new FeedItemMediaFragment[] {
                new FeedItemMediaFragment(),
                new FeedItemMediaFragment(),
                new FeedItemMediaFragment()};
        // The items may arrive before the centre page's view exists; it is rendered once it does.
        this.feedItemMediaFragments[1].setFeedItemMediaListener(new FeedItemMediaFragment.FeedItemMediaListener() {
            @Override
            public void onCreated() {
                updateFragment();
            }
        });
        this.viewPagerFragmentAdapter = new ViewPagerFragmentAdapter(this.getSupportFragmentManager(), feedItemMediaFragments, null);

        this.viewPager.setAdapter(this.viewPagerFragmentAdapter);
        // A limit of 3 keeps all three fragments alive, so swiping never tears down the centre
        // fragment or its listener.
        this.viewPager.setOffscreenPageLimit(this.feedItemMediaFragments.length);
        // Starting on the middle page leaves a page to swipe to on either side.
        this.viewPager.setCurrentItem(1);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 means a swipe back: step to the previous item, or, at the first item,
                // leave for CreatorActivity. Before any items load, currentItem is 0, so a back
                // swipe also leaves.
                if(position == 0) {
                    if(currentItem > 0) {
                        currentItem--;
                    } else {
                        finish();

                        // item is off the beginning of the list - go to CreatorActivity
                        Intent intent = new Intent();
                        intent.putExtra(CreatorActivity.PARAM_FROM_USER_ID, userId);
                        intent.putExtra(CreatorActivity.PARAM_IS_PUBLIC, isPublic);
                        intent.setClass(JourneyHistoryActivity.this, CreatorActivity.class);
                        startActivity(intent);

                        // The "swipe" value tells this creator entry apart from the world-journal
                        // button's "world".
                        AnalyticsManager.INSTANCE.logEvent("CREATE_POST_EVENT", new String[][]{
                            {"from", "swipe"} });
                    }
                } else if(position == 2) {
                    // Page 2 means a swipe forward. At the last item, or with nothing loaded,
                    // currentItem stays put. For example, with 10 items, 4 becomes 5, while 9
                    // stays 9 and the same item is rendered again.
                    if(modularFeedItems != null && currentItem < modularFeedItems.size() - 1) {
                        currentItem++;
                    }
                }

                // Snapping back to page 1 makes the pager report page 1, and the branch below
                // handles that call by rendering the new currentItem.
                viewPager.setCurrentItem(1);

                if(position == 1) {
                    updateFragment();
                }
            }
        });

        this.creatorDateView.setCreatorDateViewListener(new CreatorDateView.CreatorDateViewListener() {
            @Override
            public void userOnClick() {
                // Both taps open the profile of the item currently shown, either its sender or its
                // recipient.
                ModularFeedItem modularFeedItem = modularFeedItems.get(currentItem);

                // Launch Public Profile Activity
                Intent intent = new Intent();
                intent.setClass(JourneyHistoryActivity.this, ProfilePublicActivity.class);
                intent.putExtra("PARAM_USER_ID", modularFeedItem.fromUserId);
                startActivity(intent);
            }

            @Override
            public void toUserOnClick() {
                ModularFeedItem modularFeedItem = modularFeedItems.get(currentItem);

                // Launch Public Profile Activity
                Intent intent = new Intent();
                intent.setClass(JourneyHistoryActivity.this, ProfilePublicActivity.class);
                intent.putExtra("PARAM_USER_ID", modularFeedItem.toUserId);
                startActivity(intent);
            }
        });

        this.setOnClicks();

        // These lists are created before any load can reach updateFragment, which adds ids to
        // them.
        this.viewedPosts = new ArrayList<String>();
        this.engagedPosts = new ArrayList<String>();

        // analytics
        String eventName = "";
        String [][] values = new String[][] { };
        // Picks one view event. Public journeys log the world event. Otherwise it logs the
        // viewer's own journey, a leader's journey (leaderId set and non-empty) or another user's
        // journey. For example, isPublic false, a userId that differs from the current user and an
        // empty leaderId give VIEW_JOURNEY_EVENT with user_id.
        if(!this.isPublic) {
            if(this.userId != null && this.userId.equals(ProfileManager.INSTANCE.getCurrentUser().userId)) {
                eventName = "VIEW_YOUR_JOURNEY_EVENT";
            } else {
                if(this.leaderId != null && !this.leaderId.isEmpty()) {
                    eventName = "VIEW_LEADER_JOURNEY_EVENT";
                    values = new String[][] { {"leader_id", this.leaderId}};
                } else {
                    eventName = "VIEW_JOURNEY_EVENT";
                    values = new String[][] { {"user_id", this.userId}};
                }
            }
        } else {
            eventName = "VIEW_WORLD_JOURNEY_EVENT";
        }

        AnalyticsManager.INSTANCE.logEvent(eventName, values);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so the items reflect changes made in activities opened from
        // here. currentItem is kept across loads.
        loadData();

        hideAllUi();
    }

    @Override
    public void onDestroy() {
        // Sets drop repeats: a viewedPosts list of [a, b, a] gives a view_count of 2.
        int viewCount = new HashSet<String>(this.viewedPosts).size();
        int engagedCount = new HashSet<String>(this.engagedPosts).size();

        AnalyticsManager.INSTANCE.logEvent("COUNT_POST_VIEW_ENGAGEMENT_EVENT", new String[][] {
                { "view_count", viewCount + "" },
                { "engagement_count", engagedCount + "" }
        });

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_WRITE_PERMISSION) {
            // Retry the save only on a grant. A denial, or an interrupted request's empty result,
            // simply drops it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted so save the media
                saveMedia();
            }
        }
    }

    private void handleGifSelect() {
    }

    private void setOnClicks() {
        this.closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loadData() {
        // Failures are ignored, which leaves the previous items and views in place.
        ContentManager.INSTANCE.getJourney(this.userId, this.leaderId, this.isPublic, this.startDate, this.clickId, null, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject obj, JSONArray arr) {
                // The whole response object is parsed, its items list becomes the current list,
                // and the current item is rendered at once.
                apiJourneyHistory = new Gson().fromJson(obj.toString(), ApiJourneyHistory.class);
                modularFeedItems = apiJourneyHistory.items;

                updateFragment();
            }

            @Override
            public void failed(ApiError error, VolleyError exception) {

            }
        });
    }

    private void updateFragment() {
        // With no items (or none loaded yet) nothing is rendered, and the views keep whatever
        // they showed before.
        if(this.modularFeedItems == null || this.modularFeedItems.size() == 0) {
            return;
        }

        // Relies on currentItem being a valid index into the current list.
        final ModularFeedItem modularFeedItem = this.modularFeedItems.get(this.currentItem);

        // Every render counts as a view, including a re-render of the same item.
        this.viewedPosts.add(modularFeedItem.id);

        // date card
        if(modularFeedItem.createdTime == 0 || modularFeedItem.disableDateCard) {
            // The date card is hidden when createdTime is 0 or the item disables it. Otherwise it
            // shows the sender, the recipient and the time.
            this.creatorDateView.setVisibility(View.GONE);
        } else {
            this.creatorDateView.setVisibility(View.VISIBLE);
            this.creatorDateView.update(modularFeedItem.fromUserId, modularFeedItem.toUserId, modularFeedItem.createdTime);
        }

        String previewImageUrl = "";
        // The preview URL passed to the social bar is imageUrl for image and audio items and the
        // poster for video. Any other displayType leaves it as an empty string.
        switch (modularFeedItem.displayType){
            case "image":
                previewImageUrl = modularFeedItem.imageUrl;
                break;
            case "audio":
                previewImageUrl = modularFeedItem.imageUrl;
                break;
            case "video":
                previewImageUrl = modularFeedItem.videoPosterUrl;
                break;
            default:
                break;
        }

        // update the view
        FeedItemMediaFragment feedItemMediaFragment = this.feedItemMediaFragments[1];
        feedItemMediaFragment.setModularFeedItem(modularFeedItem);

        // The creator button is enabled only when the journey belongs to the signed-in user and
        // the item is not public.
        boolean enableCreatorButton = ProfileManager.INSTANCE.getCurrentUser().userId.equals(this.userId);
        if(modularFeedItem.isPublic) {
            enableCreatorButton = false;
        }
        this.socialView.initialize(modularFeedItem, previewImageUrl, enableCreatorButton, modularFeedItem.isWorld);

        // The listeners are re-attached on each render and capture this render's modularFeedItem.
        // The ids recorded below therefore belong to the item that was shown when the listener was
        // set.
        this.socialView.setOnClicks(new SocialView.SocialViewListener() {
            @Override
            public void yourJournalOnClick(UserItem userItem) {
                // Each creator route finishes this screen before opening CreatorActivity, so going
                // back does not return here.
                finish();

                // launch creator activity
                Intent intent = new Intent();
                intent.putExtra(CreatorActivity.PARAM_FROM_USER_ID, userItem.userId);
                intent.putExtra(CreatorActivity.PARAM_IS_PUBLIC, false);
                intent.setClass(JourneyHistoryActivity.this, CreatorActivity.class);
                startActivity(intent);
            }

            @Override
            public void worldJournalOnClick(UserItem userItem) {
                finish();

                // launch creator activity
                Intent intent = new Intent();
                // Only the public flag is sent for the world journal, with no user id.
                intent.putExtra(CreatorActivity.PARAM_IS_PUBLIC, true);
                intent.setClass(JourneyHistoryActivity.this, CreatorActivity.class);
                startActivity(intent);

                AnalyticsManager.INSTANCE.logEvent("CREATE_POST_EVENT", new String[][] {
                        { "from", "world" }
                });

                engagedPosts.add(modularFeedItem.id);
            }

            @Override
            public void creatorOnClick(String fromUserId) {
                finish();

                // launch creator activity
                Intent intent = new Intent();
                intent.putExtra(CreatorActivity.PARAM_FROM_USER_ID, fromUserId);
                intent.putExtra(CreatorActivity.PARAM_IS_PUBLIC, false);
                intent.setClass(JourneyHistoryActivity.this, CreatorActivity.class);
                startActivity(intent);
            }

            @Override
            public void thanksBackCreatorOnClick(String fromUserId) {
                finish();

                // launch creator activity
                Intent intent = new Intent();
                intent.putExtra(CreatorActivity.PARAM_FROM_USER_ID, fromUserId);
                intent.putExtra(CreatorActivity.PARAM_IS_PUBLIC, false);
                intent.setClass(JourneyHistoryActivity.this, CreatorActivity.class);
                startActivity(intent);
            }

            @Override
            public void trashOnClick(final ModularFeedItem modularFeedItem) {
                PopupUtil.showPopup(JourneyHistoryActivity.this, "Delete", "This post will be removed", "OK", "Cancel", false, new PopupUtil.OkActionListener() {
                    @Override
                    public void okAction() {
                        ContentManager.INSTANCE.deleteClick(modularFeedItem.id, new ApiManager.ApiListener() {
                            @Override
                            public void success(JSONObject obj, JSONArray arr) {
                                // After the server confirms the delete, the animated move to page
                                // 2 advances to the next item. The deleted item stays in the local
                                // list until the next load.
                                viewPager.setCurrentItem(2, true);

                                engagedPosts.add(modularFeedItem.id);
                            }

                            @Override
                            public void failed(ApiError error, VolleyError exception) {

                            }
                        });
                    }
                }, new PopupUtil.CancelActionListener() {
                    @Override
                    public void cancelAction() {

                    }
                });
            }

            @Override
            public void thumbsUpOnClick(final ModularFeedItem clickedModularFeedItem) {
                // The toast and the engagement record follow only a successful call; a failure is
                // silent.
                ContentManager.INSTANCE.addAction("appreciate", "click", clickedModularFeedItem.id, new ApiManager.ApiListener() {
                    @Override
                    public void success(JSONObject obj, JSONArray arr) {
                        Toast.makeText(JourneyHistoryActivity.this, "Appreciated!", Toast.LENGTH_LONG).show();

                        engagedPosts.add(clickedModularFeedItem.id);
                    }

                    @Override
                    public void failed(ApiError error, VolleyError exception) {
                    }
                });
            }

            @Override
            public void saveOnClick() {
                saveMedia();
            }

            @Override
            public void gifOnClick(String s) {
                // Reveals the GIF picker over the item; tapping its overlay hides it again.
                fragmentHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void commentOnClick(ModularFeedItem modularFeedItem) {
                Intent intent = new Intent();
                intent.setClass(JourneyHistoryActivity.this, FeedItemCommentsActivity.class);
                intent.putExtra("PARAM_ITEM_ID", modularFeedItem.id);
                startActivity(intent);

                engagedPosts.add(modularFeedItem.id);
            }

            @Override
            public void typeYourThanksBackOnClick(String s) {
                Intent intent = new Intent();
                // The reply is built from the item at currentItem, while the engagement below is
                // recorded for the rendered item.
                intent.putExtra("PARAM_MODULAR_FEED_ITEM", modularFeedItems.get(currentItem));
                intent.setClass(JourneyHistoryActivity.this, JourneyReplyTextActivity.class);
                startActivity(intent);

                engagedPosts.add(modularFeedItem.id);
            }

            @Override
            public void likeOnClick() {
                // do nothing
            }
        });

        this.socialView.setJourneyMoreButtonListener(new JourneyMoreButton.JourneyMoreButtonListener() {
            @Override
            public void view() {

            }

            @Override
            public void appreciated() {

            }

            @Override
            public void makePrivate() {
                // Moving to page 2 advances past the item that was just made private.
                viewPager.setCurrentItem(2);
            }

            @Override
            public void editTranscript() {
                engagedPosts.add(modularFeedItem.id);

                feedItemMediaFragments[1].editTranscript();
            }

            @Override
            public void delete() {
                // The next item now sits at currentItem, so page 2 advances from the one before it.
                modularFeedItems.remove(currentItem);
                currentItem--;
                // Example: deleting index 9 of 10 leaves 9 items and currentItem 8. Page 2 cannot
                // advance past the new last index 8, so item 8 is shown.
                viewPager.setCurrentItem(2, true);

                hideAllUi();

                engagedPosts.add(modularFeedItem.id);
            }

            @Override
            public void unfollowed() {
                engagedPosts.add(modularFeedItem.id);
            }

            @Override
            public void block() {
                engagedPosts.add(modularFeedItem.id);
            }

            @Override
            public void onCancel() {
                hideAllUi();
            }
        });

        // handle tooltips
        if(modularFeedItem.isPublic) {
            // The public tooltips show only once: the flag is cleared before the fragment is
            // added, so later renders skip them. The goal event below is logged on every render of
            // a public item.
            boolean showToolTips = SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_JOURNAL_PUBLIC", true);
            if(showToolTips) {
                SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_JOURNAL_PUBLIC", false).commit();

                JourneyPublicToolTipsFragment journeyPublicToolTipsFragment = new JourneyPublicToolTipsFragment();
                getSupportFragmentManager().beginTransaction().replace(this.toolTipsFragmentHolder.getId(), journeyPublicToolTipsFragment).commit();
            }

            // log goal
            ContentManager.INSTANCE.addEvent("first_run", "item", "GOAL_OPEN_PUBLIC_JOURNAL_EVENT", null);
        } else {
            if(enableCreatorButton) {
                // The private tooltips appear only on the owner's own journey, once, and use a
                // separate flag.
                boolean showToolTips = SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_JOURNAL_PRIVATE", true);
                if (showToolTips) {
                    SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_JOURNAL_PRIVATE", false).commit();

                    JourneyPrivateToolTipsFragment journeyPrivateToolTipsFragment = new JourneyPrivateToolTipsFragment();
                    getSupportFragmentManager().beginTransaction().replace(this.toolTipsFragmentHolder.getId(), journeyPrivateToolTipsFragment).commit();
                }
            }
        }
    }

    private void hideAllUi() {
    }

    private void saveMedia() {
        // Without storage permission the save stops here, and onRequestPermissionsResult calls
        // this method again once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not yet authorized, let's request for the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_PERMISSION);
            return;
        }

        ModularFeedItem modularFeedItem = this.modularFeedItems.get(this.currentItem);
        String mediaUrl = "";
        // Unlike the preview, an audio item saves audioUrl and a video item saves the video
        // itself. Other types leave the URL empty.
        switch (modularFeedItem.displayType){
            case "image":
                mediaUrl = modularFeedItem.imageUrl;
                break;
            case "audio":
                mediaUrl = modularFeedItem.audioUrl;
                break;
            case "video":
                mediaUrl = modularFeedItem.videoUrl;
                break;
            default:
                break;
        }

        // The current time in milliseconds serves as both the download title and the file name,
        // with no extension added.
        String fileName = "" + System.currentTimeMillis();

        // download
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(mediaUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle(fileName);
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Save in photos folder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, fileName);

        // Enqueue file.
        manager.enqueue(request);

        // The toast appears as soon as the download is queued, not when it finishes;
        // DownloadManager's own notification reports completion.
        Toast.makeText(this, "Saved!", Toast.LENGTH_LONG).show();

        // add to engagedPosts
        engagedPosts.add(modularFeedItem.id);

        AnalyticsManager.INSTANCE.logEvent("SAVE_POST_EVENT", new String[][] { {
                "click_id", modularFeedItem.id
        }});
    }
}

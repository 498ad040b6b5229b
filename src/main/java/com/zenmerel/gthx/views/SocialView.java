/*
 * Builds the row of social action buttons under a feed item. setUp inflates the layout and keeps
 * each child, initialize decides from the item and the two journal flags which buttons are
 * visible, and setOnClicks wires each button to a caller-supplied listener. The click handlers
 * read the modularFeedItem field when clicked, so they act on whichever item the latest initialize
 * call stored, and initialize must have run before any click. The like button is the one handler
 * that calls the server itself, through ContentManager, before telling the listener.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.models.UserItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialView extends FrameLayout {
    private LinearLayout thanksBackLayout;
    private CustomButtonView typeYourThanksCustomButtonView;
    private ImageButton thumbsUpImageButton;
    private ImageButton thxBackCreatorImageButton;
    private CustomButtonView gifCustomButtonView;

    private FrameLayout commentFrameLayout;
    private ImageButton commentImageButton;
    private CustomTextView commentCountTextView;

    private ImageButton creatorImageButton;
    private ImageButton likeImageButton;
    private ImageButton yourJournalImageButton;
    private ImageButton worldJournalImageButton;

    private ImageButton saveImageButton;
    private ImageButton trashImageButton;

    private JourneyMoreButton journeyMoreButton;

    /**
     * Item stored by the latest initialize call; every click handler reads this field at click
     * time rather than capturing a value, so binding the view to a new item retargets the
     * listeners already set.
     */
    private ModularFeedItem modularFeedItem;

    /**
     * Most callbacks receive either the item or a user id taken from it; likeOnClick and
     * saveOnClick receive nothing, and the two journal callbacks receive the signed-in user from
     * ProfileManager.
     */
    public interface SocialViewListener {
        void typeYourThanksBackOnClick(String recipientId);
        void thumbsUpOnClick(ModularFeedItem modularFeedItem);
        void thanksBackCreatorOnClick(String creatorId);
        void gifOnClick(String recipientId);
        void commentOnClick(ModularFeedItem modularFeedItem);
        void creatorOnClick(String creatorId);
        void likeOnClick();
        void saveOnClick();
        void trashOnClick(ModularFeedItem modularFeedItem);
        void yourJournalOnClick(UserItem userItem);
        void worldJournalOnClick(UserItem userItem);
    }

    public SocialView(Context context) {
        super(context);

        setUp();
    }

    public SocialView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUp();
    }

    public SocialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setUp();
    }

    /**
     * Shared by all three constructors: inflates social_view with this view as root, which
     * attaches it, and keeps a reference to each control so that initialize and setOnClicks need
     * no further lookups.
     */
    private void setUp() {
        View socialView = inflate(getContext(), R.layout.social_view, this);
        thanksBackLayout = (LinearLayout)socialView.findViewById(R.id.thanksBackLayout);
        typeYourThanksCustomButtonView = (CustomButtonView)socialView.findViewById(R.id.typeYourThanksCustomButtonView);
        thumbsUpImageButton = (ImageButton)socialView.findViewById(R.id.thumbsUpImageButton);
        thxBackCreatorImageButton = (ImageButton)socialView.findViewById(R.id.thxBackCreatorImageButton);
        gifCustomButtonView = (CustomButtonView)socialView.findViewById(R.id.gifCustomButtonView);

        commentFrameLayout = (FrameLayout)socialView.findViewById(R.id.commentFrameLayout);
        commentImageButton = (ImageButton)socialView.findViewById(R.id.commentImageButton);
        commentCountTextView = (CustomTextView)socialView.findViewById(R.id.commentCountTextView);

        creatorImageButton = (ImageButton)socialView.findViewById(R.id.creatorImageButton);
        likeImageButton = (ImageButton)socialView.findViewById(R.id.likeImageButton);
        yourJournalImageButton = (ImageButton)socialView.findViewById(R.id.yourJournalImageButton);
        worldJournalImageButton = (ImageButton)socialView.findViewById(R.id.worldJournalImageButton);

        saveImageButton = (ImageButton)socialView.findViewById(R.id.saveImageButton);
        trashImageButton = (ImageButton)socialView.findViewById(R.id.trashImageButton);

        journeyMoreButton = (JourneyMoreButton)socialView.findViewById(R.id.journeyMoreButton);
    }

    /**
     * An empty id marks a preview; within each branch the journal flags pick the buttons.
     * isMineJournal is tested before isWorldJournal everywhere, so if both are true the personal
     * journal button wins, and in the community branch isWorldJournal is not consulted at all.
     */
    public void initialize(ModularFeedItem modularFeedItem, String channelId, boolean isMineJournal, boolean isWorldJournal) {
        this.modularFeedItem = modularFeedItem;


        // Every optional button starts hidden so that a view reused for another item keeps none of
        // the earlier item's buttons.
        commentFrameLayout.setVisibility(GONE);
        likeImageButton.setVisibility(GONE);
        saveImageButton.setVisibility(GONE);
        trashImageButton.setVisibility(GONE);
        creatorImageButton.setVisibility(GONE);
        yourJournalImageButton.setVisibility(GONE);
        worldJournalImageButton.setVisibility(GONE);

        // Assigned on every path below and applied by toggleThxBack near the end; it is true only
        // for a non-preview item that is not a public leader item, shown outside both journals,
        // where isSender is false.
        boolean showThxBack;

        // 1. If it's a preview
        if(modularFeedItem.id.isEmpty()){
            if(isMineJournal){
                yourJournalImageButton.setVisibility(VISIBLE); // 1.1 If Journey in My Journal
            }else if(isWorldJournal){
                worldJournalImageButton.setVisibility(VISIBLE); // 1.2 If Journey in World Journal
            }else{
                // In a preview outside both journals the creator button appears only for leader
                // items; otherwise no optional button shows.
                if(modularFeedItem.isLeader){
                    creatorImageButton.setVisibility(VISIBLE);
                }
            }
            journeyMoreButton.setVisibility(GONE);
            showThxBack = false;
        // 2. If it's not a preview
        }else{
            // 2.1 If it's community's journey
            if(modularFeedItem.isLeader && modularFeedItem.isPublic){
                // A public leader item shows comments whatever the journal flags; any other item
                // shows them only in the World Journal branch.
                commentFrameLayout.setVisibility(VISIBLE);

                if(isMineJournal){
                    yourJournalImageButton.setVisibility(VISIBLE); // 2.1.1 If Journey in My Journal
                    saveImageButton.setVisibility(VISIBLE);
                }else{
                    likeImageButton.setVisibility(VISIBLE); // 2.1.2 If Journey not in My Journal
                    saveImageButton.setVisibility(VISIBLE);
                    // The button starts from the item's stored like value, which the like click
                    // handler then flips optimistically.
                    likeImageButton.setSelected(modularFeedItem.like);
                }
                showThxBack = false;
            // 2.2 If it's not community's journey
            }else{
                // 2.2.1 If Journey in My Journal
                if(isMineJournal){
                    yourJournalImageButton.setVisibility(VISIBLE);
                    saveImageButton.setVisibility(VISIBLE);
                    showThxBack = false;
                // 2.2.2 If Journey in World Journal
                }else if(isWorldJournal){
                    commentFrameLayout.setVisibility(VISIBLE);
                    worldJournalImageButton.setVisibility(VISIBLE);
                    saveImageButton.setVisibility(VISIBLE);
                    showThxBack = false;
                }else{
                    // 2.2.3 If thank-back
                    if(!modularFeedItem.isSender){
                        saveImageButton.setVisibility(VISIBLE);
                        showThxBack = true;
                    // 2.2.4 If thanks
                    }else{
                        creatorImageButton.setVisibility(VISIBLE);
                        saveImageButton.setVisibility(VISIBLE);
                        showThxBack = false;
                    }
                }
            }
        }

        // Badge example: 5 new comments shows "5" and 150 shows "99+"; a count of 0 or less hides
        // the badge and deselects the icon. The badge is updated even when the comment frame is
        // hidden.
        if(modularFeedItem.newCommentCount > 0){
            String countText = modularFeedItem.newCommentCount > 99 ? "99+" : ((modularFeedItem.newCommentCount) + "");
            commentCountTextView.setText(countText);
            commentCountTextView.setVisibility(VISIBLE);
            commentImageButton.setSelected(true);
        }else{
            commentCountTextView.setVisibility(GONE);
            commentImageButton.setSelected(false);
        }

        toggleThxBack(showThxBack);

        journeyMoreButton.initialize(this.modularFeedItem, true);
    }

    /**
     * Shows or hides the whole thanks-back row. It is public so a caller can change the row after
     * binding, but the next initialize call sets it again from showThxBack.
     */
    public void toggleThxBack(boolean toggle){
        if(toggle){
            thanksBackLayout.setVisibility(VISIBLE);
        }else{
            thanksBackLayout.setVisibility(GONE);
        }
    }

    /**
     * Each call replaces the listeners set by an earlier call. Since the handlers read
     * modularFeedItem when clicked, this may run before or after initialize.
     */
    public void setOnClicks(final SocialViewListener listener){
        typeYourThanksCustomButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The thanks-back actions here, on the thumbs-up-creator button and on the gif
                // button all send fromUserId, whereas the creator button below sends toUserId.
                listener.typeYourThanksBackOnClick(modularFeedItem.fromUserId);
            }
        });

        thumbsUpImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Thumbs up and comment hand over the whole item rather than an id.
                listener.thumbsUpOnClick(modularFeedItem);
            }
        });

        thxBackCreatorImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.thanksBackCreatorOnClick(modularFeedItem.fromUserId);
            }
        });

        gifCustomButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.gifOnClick(modularFeedItem.fromUserId);
            }
        });

        commentImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.commentOnClick(modularFeedItem);
            }
        });

        likeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection flips at once, before the request returns. listener.likeOnClick()
                // runs only after the request succeeds, and a failure flips it back.
                likeImageButton.setSelected(!likeImageButton.isSelected());
                // Sends a "like" action keyed by the item's itemType and id through the shared
                // ContentManager instance.
                ContentManager.INSTANCE.addAction("like", modularFeedItem.itemType,
                        modularFeedItem.id, new ApiManager.ApiListener() {
                            @Override
                            public void success(JSONObject response, JSONArray rawResponse) {
                                listener.likeOnClick();
                            }

                            @Override
                            public void failed(ApiError apiError, VolleyError volleyError) {
                                likeImageButton.setSelected(!likeImageButton.isSelected());
                            }
                        });
            }
        });

        saveImageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Like save, the like callback gets no arguments, so a listener needing the item
                // must track it itself.
                listener.saveOnClick();
            }
        });

        trashImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing in initialize makes the trash button visible, so this handler runs only
                // if other code shows the button.
                listener.trashOnClick(modularFeedItem);
            }
        });

        creatorImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.creatorOnClick(modularFeedItem.toUserId);
            }
        });

        yourJournalImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both journal buttons pass the current user from ProfileManager at click time,
                // not data from the item.
                listener.yourJournalOnClick(ProfileManager.INSTANCE.getCurrentUser());
            }
        });

        worldJournalImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.worldJournalOnClick(ProfileManager.INSTANCE.getCurrentUser());
            }
        });
    }

    /**
     * Forwards straight to the child more button, independently of setOnClicks.
     */
    public void setJourneyMoreButtonListener(JourneyMoreButton.JourneyMoreButtonListener journeyMoreButtonListener){
        journeyMoreButton.setJourneyMoreButtonListener(journeyMoreButtonListener);
    }

}

/*
 * Binds an array of journal feed items into horizontally laid-out cards, with one view holder per
 * card. Each card gets its media, avatar, unread count, name, creator button, overflow menu, lock
 * icon and tooltip overlays. Taps do not act here: they go through JournalAdapterListener, which
 * the owning fragment sets, and the listener opens screens or triggers a reload. The fragment
 * supplies the items through setModularFeedItems and switches tooltips on with setVisibleTip. It
 * also reads back the card width that the first bind measures.
 */
package com.zenmerel.gthx.main.journal;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.views.CircleView;
import com.zenmerel.gthx.views.CustomTextView;
import com.zenmerel.gthx.views.JourneyMediaView;
import com.zenmerel.gthx.views.JourneyMoreButton;

public class JournalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate the card layout and as the Glide request context.
     */
    private Context context;
    private JournalFragment journalFragment;
    /**
     * Null until the fragment supplies data; getItemCount treats null as an empty list.
     */
    private ModularFeedItem[] modularFeedItems;
    private JournalAdapterListener journalAdapterListener;
    /**
     * Zero until a laid-out card has been measured; the fragment uses it to compute scroll
     * distances.
     */
    private int viewHolderWidth;
    /**
     * Tooltip index set by setVisibleTip; -1 means no tip, and only 0 and 1 are acted on in
     * onBindViewHolder.
     */
    private int showToolTipNumber;

    public JournalAdapter(Context context, JournalFragment journalFragment) {
        this.context = context;
        this.journalFragment = journalFragment;
        viewHolderWidth = 0;
        showToolTipNumber = -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every card uses the same layout, so viewType is ignored.
        return new JournalViewHolder(LayoutInflater.from(context).inflate(R.layout.journal_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, final int position) {
        // Bind-time position, final so the anonymous listeners below can use it. The fragment
        // uses it to index the item array it handed to this adapter.
        final ModularFeedItem modularFeedItem = modularFeedItems[position];
        final JournalViewHolder journalViewHolder = (JournalViewHolder) rawHolder;

        // The second argument is passed as false for every card in this list.
        journalViewHolder.journeyMediaView.initialize(modularFeedItem, false);

        // The card body opens the same history view as the overflow menu's view() action.
        journalViewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (journalAdapterListener != null) {
                    journalAdapterListener.journeyHistoryOnClick(position);
                }
            }
        });


        // World items always show a fixed icon instead of loading a per-user image.
        if (modularFeedItem.isWorld) {
            journalViewHolder.profileNetworkImageView.setImageResource(R.drawable.icon_world_user);
        } else {
            // The signature ties Glide's cached thumbnail to ProfileManager's cache key, so the
            // image is fetched again when that key changes. The placeholder shows while the image
            // loads or if it fails.
            Glide.with(context)
                    .load("https://s3.amazonaws.com/example-bucket/profile_image-thumbnail/" + modularFeedItem.fromUserId)
                    .signature(new ObjectKey(ProfileManager.INSTANCE.getProfileCacheImageKey()))
                    .placeholder(R.drawable.icon_profile)
                    .into(journalViewHolder.profileNetworkImageView);
        }

        journalViewHolder.newCountCircleView.setPaintColor(Color.WHITE);

        // Zero or negative counts hide the badge entirely rather than showing "0".
        if (modularFeedItem.newCount > 0) {
            journalViewHolder.newCountTextView.setVisibility(View.VISIBLE);
            journalViewHolder.newCountTextView.setText(modularFeedItem.newCount + "");
        } else {
            journalViewHolder.newCountTextView.setVisibility(View.GONE);
        }

        // The upper-cased sender name is the default; the block below replaces it for the user's
        // own journal.
        journalViewHolder.nameTextView.setText(modularFeedItem.fromUserName.toUpperCase());
        // my journal?
        try {
            // Any exception, for example no current user, is swallowed and the upper-cased name
            // stays.
            if (modularFeedItem.fromUserId.equals(ProfileManager.INSTANCE.getCurrentUser().userId)) {
                journalViewHolder.nameTextView.setText("MY JOURNAL");
            }
        } catch(Exception e) {}

        // have we already created this click?
        if (modularFeedItem.isLeader) {
            journalViewHolder.creatorImageView.setVisibility(View.GONE);
            // A recycled holder's overlay would still start the last item's journey.
            journalViewHolder.creatorOverlayButton.setOnClickListener(null);
        } else {
            journalViewHolder.creatorImageView.setVisibility(View.VISIBLE);
            journalViewHolder.creatorOverlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (journalAdapterListener != null) {
                        journalAdapterListener.journeyCreateOnClick(modularFeedItem.fromUserId, modularFeedItem.isWorld);
                    }
                }
            });
        }

        // delete, appreciated, unfollowed and block all reload the whole list through the
        // listener, so the card reflects the server state. editTranscript, makePrivate and
        // onCancel do nothing here.
        journalViewHolder.journeyMoreButton.initialize(modularFeedItem);
        journalViewHolder.journeyMoreButton.setJourneyMoreButtonListener(new JourneyMoreButton.JourneyMoreButtonListener() {
            @Override
            public void view() {
                if (journalAdapterListener != null) {
                    journalAdapterListener.journeyHistoryOnClick(position);
                }
            }

            @Override
            public void delete() {
                if (journalAdapterListener != null) {
                    journalAdapterListener.loadData();
                }
            }

            @Override
            public void editTranscript() {

            }

            @Override
            public void makePrivate() {

            }

            @Override
            public void appreciated() {
                if (journalAdapterListener != null) {
                    journalAdapterListener.loadData();
                }
            }

            @Override
            public void unfollowed() {
                if (journalAdapterListener != null) {
                    journalAdapterListener.loadData();
                }
            }

            @Override
            public void block() {
                if (journalAdapterListener != null) {
                    journalAdapterListener.loadData();
                }
            }

            @Override
            public void onCancel() {

            }
        });

        journalViewHolder.lockImageView.setVisibility(View.GONE);
        // The lock shows only for users with neither a trial nor a subscription; those users are
        // sent to the upsell screen when they tap.
        if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
            journalViewHolder.lockImageView.setVisibility(View.GONE);
        } else {
            journalViewHolder.lockImageView.setVisibility(View.VISIBLE);
        }

        // getWidth is zero before layout, so the read is posted to run after the card is laid out.
        // The check is repeated on later binds until a non-zero width has been stored.
        if (viewHolderWidth == 0) {
            journalViewHolder.rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    viewHolderWidth = journalViewHolder.rootLayout.getWidth();
                }
            });
        }

        // All tip views are reset first because a recycled holder may still show the previous
        // item's tip.
        journalViewHolder.tipCoverView.setVisibility(View.GONE);
        journalViewHolder.tip1BubbleLayout.setVisibility(View.GONE);
        journalViewHolder.tip2BubbleLayout.setVisibility(View.GONE);
        // Both tips darken every card. Tip 0 adds a bubble on the user's own card, and tip 1 adds
        // a bubble on a card whose name contains "public journal".
        if (showToolTipNumber == 0 ||
                showToolTipNumber == 1) {
            journalViewHolder.tipCoverView.setVisibility(View.VISIBLE);

            try {
                if (modularFeedItem.fromUserId.equals(ProfileManager.INSTANCE.getCurrentUser().userId)) {
                    if (showToolTipNumber == 0) {
                        journalViewHolder.tip1BubbleLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch(Exception e) {}

            if (showToolTipNumber == 1 &&
                    modularFeedItem.fromUserName.toLowerCase().contains(("public journal"))) {
                // At position 0 the cover is drawn but no public-journal bubble is shown.
                if (position != 0) {
                    journalViewHolder.tip2BubbleLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null array makes .length throw, and the catch turns that into an empty list.
        try {
            return modularFeedItems.length;
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * This does not notify the RecyclerView, so the caller must call notifyDataSetChanged
     * afterwards, as JournalFragment does.
     */
    public void setModularFeedItems(ModularFeedItem[] modularFeedItems) {
        this.modularFeedItems = modularFeedItems;
    }

    /**
     * Returns 0 until at least one card has been bound and laid out.
     */
    public int getViewHolderWidth() {
        return viewHolderWidth;
    }

    public void setJournalAdapterListener(JournalAdapterListener journalAdapterListener) {
        this.journalAdapterListener = journalAdapterListener;
    }

    /**
     * Rebinds every visible card so the new tip state is applied at once.
     */
    public void setVisibleTip(int number) {
        showToolTipNumber = number;
        notifyDataSetChanged();
    }
    // --- classes ---
    protected class JournalViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout rootLayout;

        public Button creatorOverlayButton;
        public Button button;
        public ImageView creatorImageView;
        public ImageView profileNetworkImageView;
        public CircleView newCountCircleView;
        public TextView newCountTextView;
        public ImageView lockImageView;
        public CustomTextView nameTextView;
        public JourneyMediaView journeyMediaView;
        public JourneyMoreButton journeyMoreButton;

        // cover
        public View tipCoverView;
        // tips
        public LinearLayout tip1BubbleLayout, tip2BubbleLayout;

        public JournalViewHolder(View itemView) {
            super(itemView);

            rootLayout = (FrameLayout) itemView.findViewById(R.id.rootLayout);

            journeyMediaView = (JourneyMediaView) itemView.findViewById(R.id.journeyMediaView);

            profileNetworkImageView = (ImageView) itemView.findViewById(R.id.profileNetworkImageView);
            newCountCircleView = (CircleView) itemView.findViewById(R.id.newCountCircleView);
            newCountTextView = (TextView) itemView.findViewById(R.id.newCountTextView);
            nameTextView = (CustomTextView) itemView.findViewById(R.id.nameTextView);
            creatorImageView = (ImageView) itemView.findViewById(R.id.creatorImageView);
            lockImageView = (ImageView) itemView.findViewById(R.id.lockImageView);
            creatorOverlayButton = (Button) itemView.findViewById(R.id.creatorOverlayButton);

            journeyMoreButton = (JourneyMoreButton) itemView.findViewById(R.id.journeyMoreButton);

            button = (Button) itemView.findViewById(R.id.button);

            // tips
            tipCoverView = itemView.findViewById(R.id.tipCoverView);
            tip1BubbleLayout = (LinearLayout) itemView.findViewById(R.id.tip1BubbleLayout);
            tip2BubbleLayout = (LinearLayout) itemView.findViewById(R.id.tip2BubbleLayout);
        }
    }

    /**
     * Implemented by JournalFragment. loadData refetches the list, journeyHistoryOnClick gets the
     * bind-time position, and journeyCreateOnClick gets the item's sender id and world flag.
     */
    public interface JournalAdapterListener {
        void loadData();
        void journeyHistoryOnClick(int position);
        void journeyCreateOnClick(String fromUserId, boolean isWorld);
    }
}

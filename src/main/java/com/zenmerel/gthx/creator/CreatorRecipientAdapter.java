/*
 * Flattens grouped recipient lists into one RecyclerView row list and renders three row kinds:
 * section headers, selectable recipient rows and an add-friend prompt. update() rebuilds the
 * shared userItems list from RecipientDTO groups and then refreshes the view; the constructor
 * leaves that list empty, so no rows appear until update() runs. getItemViewType maps each item's
 * type string to a holder kind, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it. Tapping a recipient stores its position as the single selection,
 * reports the item to the listener and rebinds every row. The last bound add-friend text view is
 * kept so callers can measure it for a tooltip.
 */
package com.zenmerel.gthx.creator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.RecipientDTO;
import com.zenmerel.gthx.models.UserItem;
import com.zenmerel.gthx.network.VolleySingleton;
import com.zenmerel.gthx.views.CustomTextView;

import java.util.ArrayList;

public class CreatorRecipientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used both to inflate row layouts and as the Glide request context.
     */
    private Context context;
    /**
     * Receives recipient taps and add-friend taps; it must be set before any row is tapped,
     * because the click handlers call it without a check.
     */
    private CreatorRecipientListener creatorRecipientListener;

    /**
     * Last grouped input handed in; rendering reads only the flattened userItems.
     */
    private ArrayList<RecipientDTO> recipientDTOs;
    /**
     * Flat row list that getItemCount, getItemViewType and onBindViewHolder all index by the same
     * position, including synthetic header and add-friend rows.
     */
    private ArrayList<UserItem> userItems;

    /**
     * Type marker given to header rows built in update(); getItemViewType compares against it.
     */
    private String HEADER_NAME = "recipient_header";
    /**
     * Type marker given to the trailing add-friend row built in update().
     */
    private String ADD_FRIEND = "add_friend";

    private ImageLoader imageLoader;

    /**
     * Index into userItems of the tapped recipient row, or -1 for none; update() leaves it
     * unchanged, so after a rebuild the same index stays highlighted.
     */
    private int selectedItem;

    /**
     * Text view from the most recent bind of an add-friend row, or null until one is bound; only
     * the two tooltip getters read it.
     */
    private TextView addFriendsTextViewToolTip;

    public CreatorRecipientAdapter(Context context, ArrayList<RecipientDTO> recipientDTOs) {
        this.context = context;
        this.recipientDTOs = recipientDTOs;

        imageLoader = VolleySingleton.getInstance(context).getImageLoader();

        userItems = new ArrayList<>();

        // -1 matches no position, so no row starts selected.
        selectedItem = -1;
    }

    @Override
    public int getItemViewType(int position) {
        // An item with a null type makes equals throw, and the empty catch lets it fall through to
        // the recipient kind; an item typed "world" also reaches the default.
        try {
            if(userItems.get(position).type.equals(HEADER_NAME)) {
                return CreatorRecipientHeaderViewHolder.viewType;
            } else if(userItems.get(position).type.equals(ADD_FRIEND)) {
                return CreatorRecipientAddFriendsViewHolder.viewType;
            }
        } catch (Exception e){

        }
        // Default kind for every item that is neither a header nor the add-friend row.
        return CreatorRecipientViewHolder.viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case inflates with attachToRoot false so RecyclerView attaches the row itself; a
        // view type other than 0, 1 or 2 returns null.
        switch (viewType) {
            case CreatorRecipientViewHolder.viewType:
                return new CreatorRecipientViewHolder(LayoutInflater.from(this.context).inflate(R.layout.creator_recipient_view_holder, parent, false));
            case CreatorRecipientHeaderViewHolder.viewType:
                return new CreatorRecipientHeaderViewHolder(LayoutInflater.from(this.context).inflate(R.layout.creator_recipient_header_view_holder, parent, false));
            case CreatorRecipientAddFriendsViewHolder.viewType:
                return new CreatorRecipientAddFriendsViewHolder(LayoutInflater.from(this.context).inflate(R.layout.creator_recipient_add_friends_view_holder, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Branching on the holder's own type keeps each cast matched to the holder
        // onCreateViewHolder built for this position.
        int viewType = holder.getItemViewType();
        final UserItem userItem = userItems.get(position);

        if(viewType == CreatorRecipientViewHolder.viewType) {
            final CreatorRecipientViewHolder creatorRecipientViewHolder = (CreatorRecipientViewHolder) holder;

            // The "world" item gets a bundled icon instead of a downloaded picture; type is
            // null-checked here because recipient rows can carry no type.
            if(userItem.type != null && userItem.type.equals("world")) {
                creatorRecipientViewHolder.profileImageView.setImageResource(R.drawable.icon_world_journey_user);
            } else {
                // Image URL is a fixed storage prefix followed by the item's image key.
                String url = "https://s3.amazonaws.com/example-app-bucket/" + userItem.imageKey;

                // Using ProfileManager's cache key as the signature makes Glide treat the image as
                // new whenever that key changes; the placeholder shows until the load completes.
                Glide.with(context)
                        .load(url)
                        .signature(new ObjectKey(ProfileManager.INSTANCE.getProfileCacheImageKey()))
                        .placeholder(R.drawable.icon_profile)
                        .into(creatorRecipientViewHolder.profileImageView);
            }

            creatorRecipientViewHolder.nameTextView.setText(userItem.name);

            // Second line prefers phone, falls back to username, and is hidden when both are null
            // or empty; for example phone "" and username "sam" shows "sam".
            if(userItem.phone != null && !userItem.phone.isEmpty()) {
                creatorRecipientViewHolder.phoneTextView.setVisibility(View.VISIBLE);
                creatorRecipientViewHolder.phoneTextView.setText(userItem.phone);
            } else if(userItem.username != null && !userItem.username.isEmpty()){
                creatorRecipientViewHolder.phoneTextView.setVisibility(View.VISIBLE);
                creatorRecipientViewHolder.phoneTextView.setText(userItem.username);
            } else {
                creatorRecipientViewHolder.phoneTextView.setVisibility(View.GONE);
            }

            // A new listener is set on every bind and captures the position of this bind.
            creatorRecipientViewHolder.recipientLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing the position before notifyDataSetChanged lets the rebind pass
                    // highlight the tapped row and clear the previously selected one.
                    selectedItem = position;
                    creatorRecipientListener.onClick(userItem);
                    notifyDataSetChanged();
                }
            });

            // Both branches are needed because holders are recycled; a holder last bound as
            // selected would otherwise stay selected on another row.
            if(selectedItem == position) {
                creatorRecipientViewHolder.selectedImageView.setSelected(true);
            } else {
                creatorRecipientViewHolder.selectedImageView.setSelected(false);
            }
        } else if(viewType == CreatorRecipientHeaderViewHolder.viewType) {
            CreatorRecipientHeaderViewHolder creatorRecipientHeaderViewHolder = (CreatorRecipientHeaderViewHolder) holder;

            // Header text is the name set in update(), "FRIENDS" or "SEARCH RESULTS".
            creatorRecipientHeaderViewHolder.headerTextView.setText(userItem.name);
        } else if(viewType == CreatorRecipientAddFriendsViewHolder.viewType) {
            CreatorRecipientAddFriendsViewHolder creatorRecipientAddFriendsViewHolder = (CreatorRecipientAddFriendsViewHolder) holder;

            creatorRecipientAddFriendsViewHolder.addFriendsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    creatorRecipientListener.addFriend();
                }
            });

            // With recycling, this ends up as the holder bound most recently as an add-friend row.
            addFriendsTextViewToolTip = creatorRecipientAddFriendsViewHolder.addFriendsTextView;
        }

    }

    @Override
    public int getItemCount() {
        return userItems.size();
    }

    public void setCreatorRecipientListener(CreatorRecipientListener creatorRecipientListener) {
        this.creatorRecipientListener = creatorRecipientListener;
    }

    /**
     * Rebuilds the flat list. Example: "top_friends" with 2 items, then "others" with 1, gives
     * [FRIENDS header, a, b, SEARCH RESULTS header, c], five rows and no add-friend row. One group
     * under any other name with 3 items gives those 3 plus an add-friend row.
     */
    public void update(ArrayList<RecipientDTO> recipientDTOs) {
        this.recipientDTOs = recipientDTOs;
        // Clearing first stops repeated updates from appending duplicate rows.
        userItems.clear();

        // Stays true only when no group is named "top_friends" or "others".
        boolean addFriends = true;

        for(int i = 0; i < recipientDTOs.size(); i++) {
            RecipientDTO recipientDTO = recipientDTOs.get(i);

            // Group names are compared exactly, and a group with a null name throws here; the
            // header goes in before that group's items.
            if(recipientDTO.name.equals("top_friends")) {
                UserItem userItem = new UserItem();
                userItem.type = HEADER_NAME;
                userItem.name = "FRIENDS";
                userItems.add(userItem);

                addFriends = false;
            }

            if(recipientDTO.name.equals("others")) {
                UserItem userItem = new UserItem();
                userItem.type = HEADER_NAME;
                userItem.name = "SEARCH RESULTS";
                userItems.add(userItem);

                addFriends = false;
            }

            // All of the group's items follow its header, in their original order.
            for(int j = 0; j < recipientDTO.items.size(); j++){
                userItems.add(recipientDTO.items.get(j));
            }
        }

        // The add-friend prompt is always appended after every group's rows.
        if(addFriends) {
            UserItem userItem = new UserItem();
            userItem.type = ADD_FRIEND;
            userItems.add(userItem);
        }

        // Full refresh because the entire row list was replaced.
        notifyDataSetChanged();
    }

    /*
        public methods
     */
    public int getAddFriendsTextViewToolTipY() {
        // getLocationOnScreen fills {x, y}, so index 1 is the top edge in screen pixels; -1 means
        // no add-friend row has been bound, and the tooltip fragment checks for that value.
        if(addFriendsTextViewToolTip != null) {
            int[] location = new int[2];
            addFriendsTextViewToolTip.getLocationOnScreen(location);
            return location[1];
        }

        return -1;
    }

    /**
     * Height in pixels, or -1 when no add-friend row has been bound; a view not yet laid out
     * reports 0.
     */
    public int getAddFriendsTextViewToolTipHeight() {
        if(addFriendsTextViewToolTip != null) {
            return addFriendsTextViewToolTip.getHeight();
        }

        return -1;
    }

    /*
        classes

     */

    protected class CreatorRecipientViewHolder extends RecyclerView.ViewHolder  {

        /**
         * The three holder constants 0, 1 and 2 must stay distinct, because onCreateViewHolder and
         * onBindViewHolder branch on them.
         */
        public static final int viewType = 0;
        public LinearLayout recipientLinearLayout;
        public ImageView profileImageView;
        public CustomTextView nameTextView;
        public CustomTextView phoneTextView;
        public ImageView selectedImageView;

        public CreatorRecipientViewHolder(View itemView) {
            super(itemView);

            // Child views are looked up once per holder, so binding only sets their content.
            recipientLinearLayout = itemView.findViewById(R.id.recipientLinearLayout);
            profileImageView = itemView.findViewById(R.id.profileImageView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            phoneTextView = itemView.findViewById(R.id.phoneTextView);
            selectedImageView = itemView.findViewById(R.id.selectedImageView);

        }
    }

    protected class CreatorRecipientHeaderViewHolder extends RecyclerView.ViewHolder {

        public static final int viewType = 1;
        public CustomTextView headerTextView;

        public CreatorRecipientHeaderViewHolder(View itemView) {
            super(itemView);

            headerTextView = itemView.findViewById(R.id.headerTextView);
        }
    }

    protected class CreatorRecipientAddFriendsViewHolder extends RecyclerView.ViewHolder {

        public static final int viewType = 2;
        public TextView addFriendsTextView;

        public CreatorRecipientAddFriendsViewHolder(View itemView) {
            super(itemView);

            addFriendsTextView = itemView.findViewById(R.id.addFriendsTextView);
        }
    }

    /*
        interfaces

     */

    public interface CreatorRecipientListener {
        /**
         * onClick gets the tapped recipient item; addFriend has no argument and fires from the
         * add-friend text view.
         */
        void onClick(UserItem userItem);
        void addFriend();
    }
}

/*
 * Shows phone contacts as a selectable RecyclerView list, with a message row for items typed
 * "EMPTY". The adapter keeps the list passed to its constructor and has no method to replace it.
 * getItemViewType picks the message kind for "EMPTY" items and the contact kind otherwise,
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. Tapping a contact
 * row stores its position as the single selection, passes the item to the listener and rebinds
 * every row, so only that row shows selected. The listener must be set before any contact row is
 * tapped.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.UserItem;
import com.zenmerel.gthx.views.CustomTextView;

import java.util.ArrayList;

public class CreatorRecipientPhoneContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * An item with this type is drawn as a message row, and its name field supplies the message
     * text.
     */
    public static final String TYPE_EMPTY = "EMPTY";

    private Context context;
    private CreatorRecipientListener creatorRecipientListener;

    /**
     * Row list held by reference from the constructor; every lookup indexes it by adapter
     * position.
     */
    private ArrayList<UserItem> userItems;

    /**
     * Position of the tapped contact row, or -1 when none is selected.
     */
    private int selectedItem;

    public CreatorRecipientPhoneContactAdapter(Context context, ArrayList<UserItem> userItems) {
        this.context = context;

        this.userItems = userItems;

        selectedItem = -1;
    }

    @Override
    public int getItemViewType(int position) {

        // A null type makes equals throw, and the empty catch falls back to the contact kind.
        try {
            if(userItems.get(position).type.equals(TYPE_EMPTY)) {
                return CreatorRecipientPhoneContactEmptyViewHolder.viewType;
            }
        } catch(Exception e) {

        }

        return CreatorRecipientPhoneContactViewHolder.viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the message kind's 1 gets a contact row.
        if(viewType == CreatorRecipientPhoneContactEmptyViewHolder.viewType) {
            return new CreatorRecipientPhoneContactEmptyViewHolder(LayoutInflater.from(this.context).inflate(R.layout.creator_recipient_phone_contact_empty_view_holder, parent, false));
        }
        return new CreatorRecipientPhoneContactViewHolder(LayoutInflater.from(this.context).inflate(R.layout.creator_recipient_phone_contact_view_holder, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        int viewType = holder.getItemViewType();

        final UserItem userItem = userItems.get(position);

        if(viewType == CreatorRecipientPhoneContactViewHolder.viewType) {
            final CreatorRecipientPhoneContactViewHolder creatorRecipientPhoneContactViewHolder = (CreatorRecipientPhoneContactViewHolder) holder;

            // Picture URL is a fixed storage prefix followed by the contact's image key.
            String url = "https://s3.amazonaws.com/example-app-bucket/" + userItem.imageKey;

            // The ProfileManager cache key used as the signature makes Glide reload once that key
            // changes; the placeholder shows until the load completes.
            Glide.with(context)
                    .load(url)
                    .signature(new ObjectKey(ProfileManager.INSTANCE.getProfileCacheImageKey()))
                    .placeholder(R.drawable.icon_profile)
                    .into(creatorRecipientPhoneContactViewHolder.profileImageView);

            creatorRecipientPhoneContactViewHolder.nameTextView.setText(userItem.name);

            // Phone and email are shown or hidden independently; a contact with only a phone shows
            // the phone line, and the email line is gone.
            if(userItem.phone != null && !userItem.phone.isEmpty()) {
                creatorRecipientPhoneContactViewHolder.phoneTextView.setVisibility(View.VISIBLE);
                creatorRecipientPhoneContactViewHolder.phoneTextView.setText(userItem.phone);
            } else {
                creatorRecipientPhoneContactViewHolder.phoneTextView.setVisibility(View.GONE);
            }

            if(userItem.email != null && !userItem.email.isEmpty()) {
                creatorRecipientPhoneContactViewHolder.emailTextView.setVisibility(View.VISIBLE);
                creatorRecipientPhoneContactViewHolder.emailTextView.setText(userItem.email);
            } else {
                creatorRecipientPhoneContactViewHolder.emailTextView.setVisibility(View.GONE);
            }

            // A new listener is set on every bind and captures this bind's position.
            creatorRecipientPhoneContactViewHolder.recipientLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the position before notifyDataSetChanged makes the rebind highlight
                    // the tapped row and clear any earlier one.
                    selectedItem = position;
                    creatorRecipientListener.onClick(userItem);
                    notifyDataSetChanged();
                }
            });

            // Both branches reset recycled holders, which could otherwise carry another row's
            // selected state.
            if(selectedItem == position) {
                creatorRecipientPhoneContactViewHolder.selectedImageView.setSelected(true);
            } else {
                creatorRecipientPhoneContactViewHolder.selectedImageView.setSelected(false);
            }
        } else {
            // Message rows reuse the item's name field as their text.
            CreatorRecipientPhoneContactEmptyViewHolder creatorRecipientPhoneContactEmptyViewHolder = (CreatorRecipientPhoneContactEmptyViewHolder) holder;

            creatorRecipientPhoneContactEmptyViewHolder.messageTextView.setText(userItem.name);
        }

    }

    @Override
    public int getItemCount() {
        return userItems.size();
    }

    public void setCreatorRecipientListener(CreatorRecipientListener creatorRecipientListener) {
        this.creatorRecipientListener = creatorRecipientListener;
    }

    protected class CreatorRecipientPhoneContactViewHolder extends RecyclerView.ViewHolder {

        /**
         * The two holder constants must stay distinct, since view-type dispatch compares against
         * them.
         */
        public static final int viewType = 0;

        public LinearLayout rootLayout;
        public LinearLayout recipientLinearLayout;
        public ImageView profileImageView;
        public CustomTextView nameTextView;
        public CustomTextView phoneTextView;
        public CustomTextView emailTextView;
        public ImageView selectedImageView;

        /**
         * Child views are looked up once here, so binding only sets their content.
         */
        public CreatorRecipientPhoneContactViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.rootLayout);
            recipientLinearLayout = itemView.findViewById(R.id.recipientLinearLayout);
            profileImageView = itemView.findViewById(R.id.profileImageView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            phoneTextView = itemView.findViewById(R.id.phoneTextView);
            emailTextView = itemView.findViewById(R.id.emailTextView);
            selectedImageView = itemView.findViewById(R.id.selectedImageView);
        }
    }

    protected class CreatorRecipientPhoneContactEmptyViewHolder extends RecyclerView.ViewHolder {

        public static final int viewType = 1;
        public TextView messageTextView;

        public CreatorRecipientPhoneContactEmptyViewHolder(View itemView) {
            super(itemView);

            messageTextView = itemView.findViewById(R.id.messageTextView);
        }
    }

    /**
     * Fired with the tapped contact item from a contact row's click handler.
     */
    public interface CreatorRecipientListener {
        void onClick(UserItem userItem);
    }
}

/*
 * Shows a list of ModularFeedItem objects as image tiles and reports taps by position. Each bind
 * picks an image URL from the item's display type and loads it through Volley's shared ImageLoader
 * into the tile's NetworkImageView. Taps go to one optional listener, set with
 * setProfilePublicAdapterListener. It receives the adapter position, so the owner can look the
 * item up in the same list it passed in.
 */
package com.zenmerel.gthx.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.network.VolleySingleton;

import java.util.ArrayList;

public class ProfilePublicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The list given to the constructor, indexed by position both here and by the listener's
     * owner.
     */
    private ArrayList<ModularFeedItem> modularFeedItems;
    /**
     * Null until setProfilePublicAdapterListener is called, so taps before then do nothing.
     */
    private ProfilePublicAdapterListener profilePublicAdapterListener;

    // Volley image loading
    private ImageLoader imageLoader;

    /**
     * Constructor
     */
    public ProfilePublicAdapter(Context context, ArrayList<ModularFeedItem> modularFeedItems) {
        this.context = context;
        this.modularFeedItems = modularFeedItems;

        // Volley image loading
        imageLoader = VolleySingleton.getInstance(context).getImageLoader();
    }

    /**
     * On Create View Holder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.profile_public_view_holder, parent, false);
        return new ProfilePublicViewHolder(view);
    }

    /**
     * On Bind View Holder
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ModularFeedItem modularFeedItem = modularFeedItems.get(position);
        ProfilePublicViewHolder profilePublicViewHolder = (ProfilePublicViewHolder) holder;
        String imageUrl = "";
        // Image and audio items use imageUrl and video items use videoPosterUrl. Any other display
        // type keeps the value set on the line above.
        switch(modularFeedItem.displayType) {
            case "image":
                imageUrl = modularFeedItem.imageUrl;
                break;
            case "audio":
                imageUrl = modularFeedItem.imageUrl;
                break;
            case "video":
                imageUrl = modularFeedItem.videoPosterUrl;
                break;
        }

        profilePublicViewHolder.networkImageView.setImageUrl(imageUrl, imageLoader);

        // Each bind sets a new listener, replacing the one left by the holder's previous item. It
        // reports the position passed to this bind.
        profilePublicViewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(profilePublicAdapterListener != null)
                    profilePublicAdapterListener.onClick(position);
            }
        });
    }

    /**
     * Get Item Count
     */
    @Override
    public int getItemCount() {
        // Equals the size of the list passed to the constructor.
        return modularFeedItems.size();
    }

    /**
     * Profile Public View Holder
     */
    protected class ProfilePublicViewHolder extends RecyclerView.ViewHolder {

        public ConstraintLayout rootLayout;
        public NetworkImageView networkImageView;

        public ProfilePublicViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.rootLayout);
            networkImageView = view.findViewById(R.id.networkImageView);
        }
    }

    public void setProfilePublicAdapterListener(ProfilePublicAdapterListener profilePublicAdapterListener) {
        this.profilePublicAdapterListener = profilePublicAdapterListener;
    }

    /**
     * Implemented by the owner; onClick gets the tapped item's position in the adapter's list.
     */
    public interface ProfilePublicAdapterListener {
        public void onClick(int position);
    }
}

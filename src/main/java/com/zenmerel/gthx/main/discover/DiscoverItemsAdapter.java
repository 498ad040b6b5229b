/*
 * Adapts the items array of a DiscoverDTO to a RecyclerView with two kinds of row: items of type
 * "ad" show one full image through Volley's NetworkImageView, and all others show a Glide-loaded
 * tile with a lock badge. Taps on either kind of image are passed by position to the one
 * DiscoverItemListener set by the host. The DTO is kept as the reference it was given, and every
 * bind reads items straight from its array.
 */
package com.zenmerel.gthx.main.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.DiscoverDTO;
import com.zenmerel.gthx.models.DiscoverFeedItem;
import com.zenmerel.gthx.network.VolleySingleton;

public class DiscoverItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;
    private DiscoverDTO discoverDTO;
    /**
     * Shared Volley image loader, used only for ad tiles.
     */
    private ImageLoader imageLoader;
    private DiscoverItemListener discoverItemListener;

    public DiscoverItemsAdapter(Context context, DiscoverDTO discoverDTO) {
        this.context = context;
        this.discoverDTO = discoverDTO;
        this.imageLoader = VolleySingleton.getInstance(context).getImageLoader();
    }

    @Override
    public int getItemViewType(int position) {

        if(discoverDTO.items[position].objectType.equals("ad")){
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(viewType == 0){
            return new ItemAdViewHolder(LayoutInflater.from(context).inflate(R.layout.discover_item_ad_view_holder, viewGroup, false));
        }
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.discover_item_view_holder, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

        DiscoverFeedItem feedItem = discoverDTO.items[i];
        if(feedItem.objectType.equals("ad")){

            ItemAdViewHolder itemAdViewHolder = (ItemAdViewHolder) viewHolder;
            itemAdViewHolder.networkImageView.setImageUrl(feedItem.tileImageUrl, imageLoader);
            itemAdViewHolder.networkImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(discoverItemListener != null){
                        discoverItemListener.itemOnClick(i);
                    }
                }
            });
            return;
        }

        ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
        // The lock badge shows only for a non-free item seen by a user who is neither on trial nor
        // subscribed; a free item is never locked, and a paid one is locked only for such users.
        // Both other cases hide it explicitly because a recycled holder may still show it from an
        // earlier row.
        if(ProfileManager.INSTANCE.isTrialOrSubscribed()){
            itemViewHolder.lockImageView.setVisibility(View.GONE);
        }else{
            if(feedItem.extra.isFree){
                itemViewHolder.lockImageView.setVisibility(View.GONE);
            }else{
                itemViewHolder.lockImageView.setVisibility(View.VISIBLE);
            }
        }

        Glide.with(context).load(feedItem.tileImageUrl).into(itemViewHolder.imageView);
        itemViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(discoverItemListener != null){
                    discoverItemListener.itemOnClick(i);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the items array directly, so items must be non-null.
        return discoverDTO.items.length;
    }

    /**
     * Can be set after rows are bound, because the click handlers read this field only when
     * tapped; taps before it is set do nothing.
     */
    public void setDiscoverItemListener(DiscoverItemListener discoverItemListener) {
        this.discoverItemListener = discoverItemListener;
    }

    protected class ItemAdViewHolder extends RecyclerView.ViewHolder{

        NetworkImageView networkImageView;
        public ItemAdViewHolder(View itemView) {
            super(itemView);

            networkImageView = (NetworkImageView) itemView.findViewById(R.id.networkImageView);
        }
    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder{

        ImageView imageView;
        ImageView lockImageView;
        public ItemViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            lockImageView = (ImageView) itemView.findViewById(R.id.lockImageView);
        }
    }

    public interface DiscoverItemListener{

        void itemOnClick(int i);
    }
}

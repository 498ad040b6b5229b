/*
 * Binds a list of asset items to image views, loading each item's path as an animated GIF with
 * Glide. Taps are reported by adapter position through an optional listener. The adapter keeps the
 * caller's list by reference, so items the caller appends appear once the matching notify calls
 * are made.
 */
package com.zenmerel.gthx.journey.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.AssetItemList;

import java.util.ArrayList;

public class GifViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<AssetItemList.AssetItem> assetItems;
    private GifViewAdapterListener gifViewAdapterListener;

    public GifViewAdapter(Context context, ArrayList<AssetItemList.AssetItem> assetItems) {
        this.context = context;
        this.assetItems = assetItems;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater createInflater = LayoutInflater.from(context);
        View createView = createInflater.inflate(R.layout.gif_view_adapter, parent, false);
        return new GifViewHolder(createView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        GifViewHolder gifViewHolder = (GifViewHolder) viewHolder;

        String gifUrl = assetItems.get(position).path;
        if(!gifUrl.contains("https")) {
            gifUrl = "https://s3.amazonaws.com/" + gifUrl;
        }
        Glide.with(context).asGif().load(gifUrl).into(gifViewHolder.gifImageView);

        // The click listener is set again on every bind, so a recycled view reports the position
        // it was last bound to.
        gifViewHolder.gifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gifViewAdapterListener != null) {
                    gifViewAdapterListener.viewClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return assetItems.size();
    }

    public void setGifViewAdapterListener(GifViewAdapterListener gifViewAdapterListener) {
        this.gifViewAdapterListener = gifViewAdapterListener;
    }

    /**
     * Caches the one image view in each row so binding does not repeat the view lookup.
     */
    protected class GifViewHolder extends RecyclerView.ViewHolder {
        public ImageView gifImageView;

        public GifViewHolder(@NonNull View itemView) {
            super(itemView);
            gifImageView = itemView.findViewById(R.id.gifImageView);
        }
    }

    public interface GifViewAdapterListener {
        void viewClick(int position);
    }
}

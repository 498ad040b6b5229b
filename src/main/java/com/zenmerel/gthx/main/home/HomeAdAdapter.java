/*
 * Binds an array of home-screen ads to a RecyclerView, one image tile per ad, loaded through the
 * shared Volley image loader. Each tile shows the background image of the ad's first course item
 * and reports a tap to an optional listener by adapter position.
 */
package com.zenmerel.gthx.main.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.HomeDTO;
import com.zenmerel.gthx.network.VolleySingleton;

public class HomeAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface HomeAdListener {
        public void itemOnClick(int position);
    }

    private Context context;
    /**
     * Taken from the app-wide VolleySingleton so that every tile uses one loader.
     */
    private ImageLoader imageLoader;

    private HomeDTO.Ad[] ads;
    private HomeAdListener homeAdListener;

    public HomeAdAdapter(Context context, HomeDTO.Ad[] ads) {
        this.context = context;
        this.ads = ads;

        imageLoader = VolleySingleton.getInstance(context).getImageLoader();
    }

    @Override
    public int getItemCount() {
        // One tile per ad, so an empty array shows nothing.
        return ads.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = new AdViewHolder(LayoutInflater.from(context).inflate(R.layout.home_ad_view_holder, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AdViewHolder viewHolder = (AdViewHolder) holder;

        // Only the first course item of each ad is shown, so every ad must hold at least one item.
        CourseItem courseItem = ads[position].items[0];

        viewHolder.networkImageView.setImageUrl(courseItem.backgroundImageUrl, imageLoader);
        // The listener is set again on every bind because holders are recycled, and it reports the
        // position captured at bind time.
        viewHolder.networkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps are ignored.
                if (homeAdListener != null) {
                    homeAdListener.itemOnClick(position);
                }
            }
        });
    }

    /**
     * May be called after the adapter is attached, because the click handlers read the field only
     * when tapped.
     */
    public void setHomeAdListener(HomeAdListener homeAdListener) {
        this.homeAdListener = homeAdListener;
    }

    protected class AdViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView networkImageView;

        public AdViewHolder(View v) {
            super(v);

            networkImageView = v.findViewById(R.id.networkImageView);
        }
    }
}

/*
 * Shows one image tile for each subscription, using the background URL of that subscription's
 * first item. Images load through the app's shared Volley ImageLoader into a NetworkImageView. A
 * tap passes the row position, an index into the subscriptions array, to the listener given to
 * setHomeSubscriptionListener.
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

public class HomeSubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private Context context;

  private ImageLoader imageLoader;

  private HomeDTO.Subscription[] subscriptions;

  private HomeSubscriptionListener homeSubscriptionListener;

  public HomeSubscriptionAdapter(Context context, HomeDTO.Subscription[] subscriptions) {
    this.context = context;

    this.subscriptions = subscriptions;

    // Shared loader from VolleySingleton. Every bind hands it to the NetworkImageView, which makes
    // the request.
    this.imageLoader = VolleySingleton.getInstance(context).getImageLoader();
  }

  @Override
  public int getItemCount() {
    return subscriptions.length;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new SubscriptionViewHolder(LayoutInflater.from(context).inflate(R.layout.home_subscription_view_holder, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    SubscriptionViewHolder subscriptionViewHolder = (SubscriptionViewHolder) holder;

    // Every subscription needs at least one item. Only items[0] is read.
    CourseItem courseItem = subscriptions[position].items[0];

    // Volley's NetworkImageView drops its earlier request when given a different URL, so a
    // recycled tile shows the new subscription's image.
    subscriptionViewHolder.networkImageView.setImageUrl(courseItem.backgroundImageUrl, imageLoader);

    subscriptionViewHolder.networkImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (homeSubscriptionListener != null) {
          homeSubscriptionListener.itemOnClick(position);
        }
      }
    });
  }

  /**
   * Handlers read the field at tap time, so setting it after binding still takes effect.
   */
  public void setHomeSubscriptionListener(HomeSubscriptionListener homeSubscriptionListener) {
    this.homeSubscriptionListener = homeSubscriptionListener;
  }

  protected class SubscriptionViewHolder extends RecyclerView.ViewHolder {
    public NetworkImageView networkImageView;

    public SubscriptionViewHolder(View itemView) {
      super(itemView);

      this.networkImageView = itemView.findViewById(R.id.networkImageView);
    }
  }

  public interface HomeSubscriptionListener {
    void itemOnClick(int position);
  }
}

/*
 * Shows one image tile for each share, loaded with Glide from that share's first item. A tap
 * passes the row position, an index into the shares array, to the listener given to
 * setHomeShareListener.
 */
package com.zenmerel.gthx.main.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.HomeDTO;

public class HomeShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private Context context;

  private HomeDTO.Share[] shares;

  /**
   * Null until setHomeShareListener is called, so taps made before then do nothing.
   */
  private HomeShareListener homeShareListener;

  public HomeShareAdapter(Context context, HomeDTO.Share[] shares) {
    this.context = context;

    this.shares = shares;
  }

  @Override
  public int getItemCount() {
    return shares.length;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ShareViewHolder(LayoutInflater.from(context).inflate(R.layout.home_share_view_holder, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    ShareViewHolder shareViewHolder = (ShareViewHolder) holder;

    // Every share must have at least one item. Only items[0] is shown, and any others are ignored.
    CourseItem courseItem = shares[position].items[0];

    Glide.with(context).load(courseItem.backgroundImageUrl).into(shareViewHolder.imageView);

    // position is fixed at bind time and indexes shares, not the items inside a share.
    shareViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (homeShareListener != null) {
          homeShareListener.itemOnClick(position);
        }
      }
    });
  }

  public void setHomeShareListener(HomeShareListener homeShareListener) {
    this.homeShareListener = homeShareListener;
  }

  protected class ShareViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;

    public ShareViewHolder(View itemView) {
      super(itemView);

      this.imageView = itemView.findViewById(R.id.imageView);
    }
  }

  public interface HomeShareListener {
    void itemOnClick(int position);
  }
}

/*
 * Lists friends to thank from the first message's extra data, one row each with a profile photo,
 * an uppercase name and a background chosen by position. Photos go through Volley's shared
 * ImageLoader into a NetworkImageView, and a profile icon is shown when a friend has no photo URL.
 * A tap passes the row position, an index into that friends array, to the listener given to
 * setHomeSendThxListener.
 */
package com.zenmerel.gthx.main.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.HomeDTO;
import com.zenmerel.gthx.network.VolleySingleton;

public class HomeSendThxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private Context context;

  private ImageLoader imageLoader;

  private HomeDTO.Messages sendThxMessages;

  private HomeSendThxListener homeSendThxListener;

  public HomeSendThxAdapter(Context context, HomeDTO.Messages sendThxMessages) {
    this.context = context;

    this.sendThxMessages = sendThxMessages;

    this.imageLoader = VolleySingleton.getInstance(context).getImageLoader();
  }

  @Override
  public int getItemCount() {
    // Only items[0] is read, so sendThxMessages needs at least one item whose object.extra.friends
    // is non-null, and any further items are ignored. The count equals the friends length; for
    // example, 3 friends give 3 rows.
    return sendThxMessages.items[0].object.extra.friends.length;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new SendThxViewHolder(LayoutInflater.from(context).inflate(R.layout.home_send_thx_view_holder, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    SendThxViewHolder sendThxViewHolder = (SendThxViewHolder) holder;

    CourseItem.Object.Extra.Friends friend = sendThxMessages.items[0].object.extra.friends[position];

    if (friend.profileImage != null) {
      // NetworkImageView takes the URL together with the ImageLoader from VolleySingleton, which
      // fetches and caches the image.
      sendThxViewHolder.profileImageView.setImageUrl(friend.profileImage, imageLoader);
    } else {
      sendThxViewHolder.profileImageView.setDefaultImageResId(R.drawable.icon_profile);
      // Drops a recycled row's last photo, so the default icon shows.
      sendThxViewHolder.profileImageView.setImageUrl(null, imageLoader);
    }

    // name must be non-null. toUpperCase uses the device's default locale.
    sendThxViewHolder.nameTextView.setText(friend.name.toUpperCase());

    // Rows 0, 1 and 2 get the top, middle and bottom backgrounds. A row at position 3 or above has
    // no image set here and keeps whatever its view already shows.
    switch (position) {
      case 0:
        sendThxViewHolder.backgroundImageView.setImageResource(R.drawable.send_thx_top_background);
        break;
      case 1:
        sendThxViewHolder.backgroundImageView.setImageResource(R.drawable.send_thx_middle_background);
        break;
      case 2:
        sendThxViewHolder.backgroundImageView.setImageResource(R.drawable.send_thx_bottom_background);
        break;
    }

    // Clicks are registered on the background image and report the position captured at bind time.
    sendThxViewHolder.backgroundImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (homeSendThxListener != null) {
          homeSendThxListener.itemOnClick(position);
        }
      }
    });
  }

  public void setHomeSendThxListener(HomeSendThxListener homeSendThxListener) {
    this.homeSendThxListener = homeSendThxListener;
  }

  protected class SendThxViewHolder extends RecyclerView.ViewHolder {
    public ImageView backgroundImageView;

    public NetworkImageView profileImageView;

    public TextView nameTextView;

    public SendThxViewHolder(View itemView) {
      super(itemView);

      this.backgroundImageView = itemView.findViewById(R.id.backgroundImageView);

      this.profileImageView = itemView.findViewById(R.id.profileImageView);

      this.nameTextView = itemView.findViewById(R.id.nameTextView);
    }
  }

  public interface HomeSendThxListener {
    void itemOnClick(int position);
  }
}

/*
 * Lists activity items from friends, each row showing a profile photo loaded with Glide, a display
 * text and an action icon. Only the first NewFromFriends group in the array is used, both for the
 * row count and for binding. Row taps and action-icon taps go to two separate listener methods
 * with the row position, so the host can tell opening an item apart from acting on it.
 */
package com.zenmerel.gthx.main.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.HomeDTO;

public class HomeFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface HomeFriendListener {
        public void itemOnClick(int position);
        public void actionOnClick(int position);
    }

    private Context context;

    private HomeDTO.NewFromFriends[] newFromFriends;
    private HomeFriendListener homeFriendListener;

    public HomeFriendsAdapter(Context context, HomeDTO.NewFromFriends[] newFromFriends) {
        this.context = context;
        this.newFromFriends = newFromFriends;
    }

    @Override
    public int getItemCount() {
        // The count comes from the first group only, so the array must hold at least one group and
        // any later groups are not shown.
        return newFromFriends[0].items.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = new HomeFriendsViewHolder(LayoutInflater.from(context).inflate(R.layout.home_friends_view_holder, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        HomeFriendsViewHolder viewHolder = (HomeFriendsViewHolder) holder;

        CourseItem courseItem = newFromFriends[0].items[position];

        // The placeholder shows until the photo loads, and a recycled holder's request is replaced
        // by this one for the same image view.
        Glide.with(context).load(courseItem.object.extra.user.profileImage).placeholder(R.drawable.icon_profile).into(viewHolder.profileImageView);
        viewHolder.nameTextView.setText(courseItem.displayText);

        // Type user shows a thumb, outlined when extra.appreciated is false and filled when it is
        // true, and any other type shows a comment icon; for example, a user item with appreciated
        // true gets icon_thumb_up. Comparing from the constant means a null type falls through to
        // the comment icon.
        if ("user".equals(courseItem.object.type)) {
            if (!courseItem.object.extra.appreciated) {
                viewHolder.actionImageView.setImageResource(R.drawable.icon_thumb_outline);
            } else {
                viewHolder.actionImageView.setImageResource(R.drawable.icon_thumb_up);
            }
        } else {
            viewHolder.actionImageView.setImageResource(R.drawable.icon_comment);
        }

        // The action tap and the row tap pass the same bound position but call different listener
        // methods.
        viewHolder.actionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (homeFriendListener != null) {
                    homeFriendListener.actionOnClick(position);
                }
            }
        });

        viewHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (homeFriendListener != null) {
                    homeFriendListener.itemOnClick(position);
                }
            }
        });
    }

    /**
     * Taps made before this is called are ignored.
     */
    public void setHomeFriendListener(HomeFriendListener homeFriendListener) {
        this.homeFriendListener = homeFriendListener;
    }

    protected class HomeFriendsViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout rootLayout;
        public LinearLayout containerLayout;
        public ImageView profileImageView;
        public TextView nameTextView;
        public ImageView actionImageView;

        public HomeFriendsViewHolder(View v) {
            super(v);

            rootLayout = v.findViewById(R.id.rootLayout);
            containerLayout = v.findViewById(R.id.containerLayout);
            profileImageView = v.findViewById(R.id.profileImageView);
            nameTextView = v.findViewById(R.id.nameTextView);
            actionImageView = v.findViewById(R.id.actionImageView);
        }
    }
}

/*
 * Lists a course's sessions, one row each, with a one-based number, a title, an icon chosen by
 * media type, a lock for restricted sessions and faded styling for completed ones. The item list
 * and the lock-all flag are given once in the constructor and read on every bind. A row tap is
 * passed to the listener with the row's position, so setDiscoverItemListener has to be called
 * before any row can be tapped.
 */
package com.zenmerel.gthx.main.discover;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.views.CustomTextView;

import java.util.ArrayList;

public class DiscoverDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<ModularFeedItem> items;
    /**
     * When true, even free sessions are locked for users without a trial or subscription, because
     * the course itself is paid.
     */
    private boolean shouldLockAll;
    private DiscoverDetailAdapterListener discoverItemListener;

    public DiscoverDetailAdapter(Context context, ArrayList<ModularFeedItem> items, boolean shouldLockAll) {

        this.context = context;
        this.items = items;
        this.shouldLockAll = shouldLockAll;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.discover_detail_adapter, viewGroup, false);
        RecyclerView.ViewHolder holder = new DiscoverDetailHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        DiscoverDetailHolder discoverHolder = (DiscoverDetailHolder) holder;

        ModularFeedItem modularFeedItem = items.get(position);
        // Shows a one-based number, so position 0 displays "1".
        discoverHolder.courseNumberTextView.setText((position + 1) + "");
        discoverHolder.courseNameTextView.setText(modularFeedItem.title);

        // mediaType is compared by calling equals on it, so it must not be null. "video" and
        // "audio" get the play ring, and every other type gets the arrow.
        if(modularFeedItem.mediaType.equals("video") || modularFeedItem.mediaType.equals("audio")) {
            discoverHolder.playImageView.setImageResource(R.drawable.icon_play_ring);
        }
        else {
            discoverHolder.playImageView.setImageResource(R.drawable.icon_arrow_right);
        }

        //Check if session is free or if the course is free
        boolean restricted = !ProfileManager.INSTANCE.isTrialOrSubscribed();
        // Same rule the activity uses when a row is tapped. For a user without a subscription, a
        // paid session is locked, and a free session is locked only when shouldLockAll is true.
        if(restricted) {

            //Check if session is free
            restricted = !modularFeedItem.isFree;

            //Check if the whole course is locked
            if(modularFeedItem.isFree) {
                restricted = shouldLockAll;
            }
        }

        //Show lock if restricted
        if(restricted) {
            // The lock replaces whichever icon was set above.
            discoverHolder.playImageView.setImageResource(R.drawable.icon_lock);
        }

        // Both branches set the background and both text colours, so a recycled row never keeps
        // styling from its last binding.
        if(modularFeedItem.isCompleted) {
            discoverHolder.courseNumberTextView.setBackgroundResource(R.drawable.ring_black_alpha);
            discoverHolder.courseNumberTextView.setTextColor(Color.parseColor("#48000000"));
            discoverHolder.courseNameTextView.setTextColor(Color.parseColor("#48000000"));
        }
        else {
            discoverHolder.courseNumberTextView.setBackgroundResource(R.drawable.circle_orange);
            discoverHolder.courseNumberTextView.setTextColor(Color.parseColor("#FFFFFF"));
            discoverHolder.courseNameTextView.setTextColor(Color.parseColor("#000000"));
        }

        discoverHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position captured at bind time is the index into the activity's session
                // list.
                discoverItemListener.itemOnClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * Looks up the row's views once when the row is created, so each bind reuses them.
     */
    protected class DiscoverDetailHolder extends RecyclerView.ViewHolder {

        LinearLayout rootLayout;
        CustomTextView courseNumberTextView;
        CustomTextView courseNameTextView;
        ImageView playImageView;

        public DiscoverDetailHolder(View itemView) {

            super(itemView);

            rootLayout = (LinearLayout) itemView.findViewById(R.id.rootLayout);
            courseNumberTextView = (CustomTextView) itemView.findViewById(R.id.courseNumberTextView);
            courseNameTextView = (CustomTextView) itemView.findViewById(R.id.courseNameTextView);
            playImageView = (ImageView) itemView.findViewById(R.id.playImageView);
        }
    }

    public void setDiscoverItemListener(DiscoverDetailAdapterListener discoverItemListener) {

        this.discoverItemListener = discoverItemListener;
    }

    public interface DiscoverDetailAdapterListener {

        void itemOnClick(int position);
    }
}

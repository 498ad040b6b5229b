/*
 * Shows the course items of one courses message as image tiles, loading each item's tile image
 * through the shared Volley image loader. HomeMessagesAdapter creates it for a courses section
 * laid out in a two-column grid. A tap reports only the adapter position, and the caller maps it
 * back to the message's items array.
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

public class HomeCoursesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface HomeCoursesListener {
        public void itemOnClick(int position);
    }

    private Context context;
    private ImageLoader imageLoader;

    private HomeDTO.Messages coursesMessages;
    private HomeCoursesListener homeCoursesListener;

    public HomeCoursesAdapter(Context context, HomeDTO.Messages coursesMessages) {
        this.context = context;
        this.coursesMessages = coursesMessages;

        // Comes from the app-wide VolleySingleton, so these tiles share one loader with the other
        // adapters that use it.
        imageLoader = VolleySingleton.getInstance(context).getImageLoader();
    }

    @Override
    public int getItemCount() {
        // The count follows the message's items array, the same array onBindViewHolder indexes.
        return coursesMessages.items.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = new CoursesViewHolder(LayoutInflater.from(context).inflate(R.layout.home_courses_view_holder, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CoursesViewHolder viewHolder = (CoursesViewHolder) holder;

        CourseItem courseItem = coursesMessages.items[position];

        // Uses the item's tileImageUrl, not the backgroundImageUrl that the ad tiles use.
        viewHolder.networkImageView.setImageUrl(courseItem.tileImageUrl, imageLoader);
        // Set again on every bind because recycled holders keep old listeners, and the position is
        // the one at bind time.
        viewHolder.networkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are dropped until a listener is set.
                if (homeCoursesListener != null) {
                    homeCoursesListener.itemOnClick(position);
                }
            }
        });
    }

    /**
     * Can be set after the adapter is attached, since the handlers read the field only when
     * tapped.
     */
    public void setHomeCoursesListener(HomeCoursesListener homeCoursesListener) {
        this.homeCoursesListener = homeCoursesListener;
    }

    protected class CoursesViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView networkImageView;

        public CoursesViewHolder(View v) {
            super(v);

            networkImageView = v.findViewById(R.id.networkImageView);
        }
    }
}

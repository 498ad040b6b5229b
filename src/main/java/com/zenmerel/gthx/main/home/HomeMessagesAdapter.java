/*
 * Renders the home feed as a list of sections, one per Messages entry, each holding a title, a
 * subtitle and a nested RecyclerView. onBindViewHolder picks a layout manager, padding, header
 * visibility and a child adapter from the message's type string. It then turns the child's
 * position-only click into a HomeMessageListener call that carries the matching model object.
 * Holders are recycled between section types, so each case sets every header and padding property
 * it relies on instead of keeping what an earlier bind left.
 */
package com.zenmerel.gthx.main.home;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.HomeDTO;

public class HomeMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks receive resolved model objects rather than raw positions: a course item with its
     * index, a friend, or a course item.
     */
    public interface HomeMessageListener {
        public void programmedItemClick(CourseItem courseItem, int index);
        public void sendThxItemClick(CourseItem.Object.Extra.Friends friend);
        public void courseItemClick(CourseItem courseItem);
    }

    private Context context;

    private HomeDTO.Messages[] messages;
    private HomeMessageListener homeMessageListener;

    public HomeMessagesAdapter(Context context, HomeDTO.Messages[] messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        // One section per message, while the nested lists size themselves from each message's
        // items.
        return messages.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = new HomeMessagesViewHolder(LayoutInflater.from(context).inflate(R.layout.home_messages_view_holder, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeDTO.Messages message = messages[position];
        HomeMessagesViewHolder viewHolder = (HomeMessagesViewHolder) holder;

        // A type matching none of the cases sets nothing, so the holder keeps whatever an earlier
        // bind showed.
        switch (message.type) {
            case "programmed": {
                // A new layout manager and child adapter are made on each bind, because the
                // previous ones may belong to a section of another type.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                viewHolder.recyclerView.setLayoutManager(linearLayoutManager);

                // Padding is reset to zero because the holder may have last been a courses
                // section, which adds side padding.
                viewHolder.recyclerView.setPadding(0, 0, 0, 0);

                viewHolder.titleTextView.setVisibility(View.GONE);
                viewHolder.subtitleTextView.setVisibility(View.GONE);

                HomeProgrammedAdapter homeProgrammedAdapter = new HomeProgrammedAdapter(context, message);
                viewHolder.recyclerView.setAdapter(homeProgrammedAdapter);
                homeProgrammedAdapter.notifyDataSetChanged();

                homeProgrammedAdapter.setHomeProgrammedListener(new HomeProgrammedAdapter.HomeProgrammedListener() {
                    @Override
                    public void itemOnClick(int position) {
                        if (homeMessageListener != null) {
                            // The child position indexes message.items directly, so row n of the
                            // nested list is items[n] and n is passed along as the index.
                            homeMessageListener.programmedItemClick(message.items[position], position);
                        }
                    }
                });
                break;
            }
            case "send_thx": {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                viewHolder.recyclerView.setLayoutManager(linearLayoutManager);

                viewHolder.recyclerView.setPadding(0, 0, 0, 0);

                viewHolder.titleTextView.setVisibility(View.VISIBLE);
                viewHolder.subtitleTextView.setVisibility(View.VISIBLE);
                // The send_thx header comes from the first item's title and subtitle, not from the
                // message's own title.
                viewHolder.titleTextView.setText(message.items[0].title);
                viewHolder.subtitleTextView.setText(message.items[0].subtitle);

                HomeSendThxAdapter homeSendThxAdapter = new HomeSendThxAdapter(context, message);
                viewHolder.recyclerView.setAdapter(homeSendThxAdapter);
                homeSendThxAdapter.notifyDataSetChanged();

                homeSendThxAdapter.setHomeSendThxListener(new HomeSendThxAdapter.HomeSendThxListener() {
                    @Override
                    public void itemOnClick(int position) {
                        if (homeMessageListener != null) {
                            // The child rows list the friends of items[0], so position n maps to
                            // items[0].object.extra.friends[n].
                            homeMessageListener.sendThxItemClick(message.items[0].object.extra.friends[position]);
                        }
                    }
                });
                break;
            }
            case "courses": {
                // Two columns of course tiles supplied by HomeCoursesAdapter.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
                gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                viewHolder.recyclerView.setLayoutManager(gridLayoutManager);

                // 10 dp converted to pixels with the system display density: at density 2.0 this
                // is 20 px on each side, and at 1.5 it is 15 px.
                int sideSpacer = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
                viewHolder.recyclerView.setPadding(sideSpacer, 0, sideSpacer, 0);

                viewHolder.titleTextView.setVisibility(View.VISIBLE);
                // Courses sections show only the message's own title.
                viewHolder.subtitleTextView.setVisibility(View.GONE);
                viewHolder.titleTextView.setText(message.title);

                HomeCoursesAdapter homeCoursesAdapter = new HomeCoursesAdapter(context, message);
                viewHolder.recyclerView.setAdapter(homeCoursesAdapter);
                homeCoursesAdapter.notifyDataSetChanged();

                homeCoursesAdapter.setHomeCoursesListener(new HomeCoursesAdapter.HomeCoursesListener() {
                    @Override
                    public void itemOnClick(int position) {
                        if (homeMessageListener != null) {
                            // The position maps straight to message.items, the same array
                            // HomeCoursesAdapter counts and binds.
                            homeMessageListener.courseItemClick(message.items[position]);
                        }
                    }
                });
                break;
            }
        }
    }

    public void setHomeMessageListener(HomeMessageListener homeMessageListener) {
        this.homeMessageListener = homeMessageListener;
    }

    protected class HomeMessagesViewHolder extends RecyclerView.ViewHolder {

        /**
         * Package-private fields read directly by onBindViewHolder.
         */
        TextView titleTextView;
        TextView subtitleTextView;
        RecyclerView recyclerView;

        public HomeMessagesViewHolder(View v) {
            super(v);

            titleTextView = v.findViewById(R.id.titleTextView);
            subtitleTextView = v.findViewById(R.id.subtitleTextView);
            recyclerView = v.findViewById(R.id.recyclerView);
        }
    }
}

/*
 * Shows the signed-in user's profile: photo and name from ProfileManager's current user, bio,
 * streak and THX insights, three daily add slots, and a calendar that marks the days with entries.
 * onCreateView binds every view into a field and starts the calendar load. onResume calls loadData
 * each time, and its two independent requests fill the bio and an ActivityItem that both
 * setViewsWithActivityItem and the add-slot click handlers read. Taps on the photo, name, settings
 * icon and public-profile text go to the ProfileFragmentListener, which must be set first.
 * Calendar days and add slots open their screens only when isTrialOrSubscribed is true; otherwise
 * they open the upsell screen.
 */
package com.zenmerel.gthx.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ActivityItem;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.ProfileCalendarItem;
import com.zenmerel.gthx.network.VolleySingleton;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private ImageView profileImageView, settingsImageView;
    private TextView nameTextView, bioTextView, publicProfileTextView;
    private ImageView todayAdd1ImageView, todayAdd2ImageView, todayAdd3ImageView;
    private TextView insightsCurrentRunTextView, insightLongestDayTextView, insightLongestDayMessageTextView, insightBestDayTextView;
    private LinearLayout insightMostSentToLayout, insightMostFromLayout;
    private TextView insightMostSentTextView, insightMostFromTextView, insightMostSentNameTextView, insightMostFromNameTextView;
    private NetworkImageView insightMostSentProfileImageView, insightMostFromProfileImageView;
    private TextView thxTodayTextView, thxWorldTodayTextView, thxWeekTextView, thxWorldWeekTextView, thxMonthTextView, thxWorldMonthTextView, thxYearTextView, thxWorldYearTextView;
    private TextView journalTotalEntriesTextView;
    private MaterialCalendarView calendarView;

    private ProfileFragmentListener profileFragmentListener;

    private ProfileCalendarItem profileCalendarItem;

    private ActivityItem activityItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base Fragment returns a view only when a layout id was given to its constructor;
        // otherwise it returns null and profile_fragment is inflated here.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            v = inflater.inflate(R.layout.profile_fragment, container, false);
        }

        // Views are kept in fields because the click listeners and network callbacks below update
        // them after this method returns.
        profileImageView = v.findViewById(R.id.profileImageView);
        nameTextView = v.findViewById(R.id.nameTextView);
        bioTextView = v.findViewById(R.id.bioTextView);
        publicProfileTextView = v.findViewById(R.id.publicProfileTextView);
        settingsImageView = v.findViewById(R.id.settingsImageView);

        todayAdd1ImageView = v.findViewById(R.id.todayAdd1ImageView);
        todayAdd2ImageView = v.findViewById(R.id.todayAdd2ImageView);
        todayAdd3ImageView = v.findViewById(R.id.todayAdd3ImageView);

        insightsCurrentRunTextView = v.findViewById(R.id.insightsCurrentRunTextView);
        insightLongestDayTextView = v.findViewById(R.id.insightLongestDayTextView);
        insightLongestDayMessageTextView = v.findViewById(R.id.insightLongestDayMessageTextView);
        insightBestDayTextView = v.findViewById(R.id.insightBestDayTextView);

        insightMostSentToLayout = v.findViewById(R.id.insightMostSentToLayout);
        insightMostSentTextView = v.findViewById(R.id.insightMostSentTextView);
        insightMostSentProfileImageView = v.findViewById(R.id.insightMostSentProfileImageView);
        insightMostSentNameTextView = v.findViewById(R.id.insightMostSentNameTextView);

        insightMostFromLayout = v.findViewById(R.id.insightMostFromLayout);
        insightMostFromTextView = v.findViewById(R.id.insightMostFromTextView);
        insightMostFromProfileImageView = v.findViewById(R.id.insightMostFromProfileImageView);
        insightMostFromNameTextView = v.findViewById(R.id.insightMostFromNameTextView);

        thxTodayTextView = v.findViewById(R.id.thxTodayTextView);
        thxWorldTodayTextView = v.findViewById(R.id.thxWorldTodayTextView);
        thxWeekTextView = v.findViewById(R.id.thxWeekTextView);
        thxWorldWeekTextView = v.findViewById(R.id.thxWorldWeekTextView);
        thxMonthTextView = v.findViewById(R.id.thxMonthTextView);
        thxWorldMonthTextView = v.findViewById(R.id.thxWorldMonthTextView);
        thxYearTextView = v.findViewById(R.id.thxYearTextView);
        thxWorldYearTextView = v.findViewById(R.id.thxWorldYearTextView);

        journalTotalEntriesTextView = v.findViewById(R.id.journalTotalEntriesTextView);
        calendarView = v.findViewById(R.id.calendarView);

        // The ObjectKey signature ties Glide's cached copy to ProfileManager's profile cache key,
        // so when that key changes the same image URL is fetched again instead of served from
        // cache; the placeholder shows until the load finishes.
        Glide.with(getContext())
                .load(ProfileManager.INSTANCE.getCurrentUser().imageKey)
                .signature(new ObjectKey(ProfileManager.INSTANCE.getProfileCacheImageKey()))
                .placeholder(R.drawable.icon_profile)
                .into(profileImageView);

        // toUpperCase uses the default locale and throws if the current user has no name.
        nameTextView.setText(ProfileManager.INSTANCE.getCurrentUser().name.toUpperCase());

        // Marks entry days for the month the calendar shows when the view is first built; later
        // months load through the listener below.
        loadDataDays();


        // Each page change requests that month's days. Days marked earlier are never cleared here,
        // so revisiting a month marks the same days again.
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                loadDataDays();
            }
        });


        // Multiple selection lets every entry day returned by loadDataDays stay highlighted at
        // once; selection serves as the entry marker, not as the user's choice.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Subscribers and trial users can reach the history screen; everyone else gets the
                // upsell screen on any tap.
                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    // Undo the tap so the marked entry days stay as loaded
                    calendarView.setDateSelected(date, !selected);

                    // After the undo, selected being false means the tapped day had been marked,
                    // so it has entries. Tapping a marked day gives selected false, it is
                    // re-selected, and history opens at that date; tapping an unmarked day gives
                    // selected true, it is cleared again, and nothing opens.
                    if (!selected) {
                        Intent i = new Intent();
                        // History opens for the current user, starting at the tapped date.
                        i.putExtra(JourneyHistoryActivity.PARAM_USER_ID, ProfileManager.INSTANCE.getCurrentUser().userId);
                        i.putExtra(JourneyHistoryActivity.PARAM_START_DATE, date.getDate());
                        i.setClass(getActivity(), JourneyHistoryActivity.class);
                        startActivity(i);

                        // A null list logs the event with no parameters.
                        AnalyticsManager.INSTANCE.logEvent("CLICK_CALENDAR_DAY_EVENT", null);
                    }
                } else {
                    Intent upsellIntent = new Intent();
                    upsellIntent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(upsellIntent);
                }
            }
        });

        // Click wiring needs the fields bound above, so it runs after all the findViewById calls.
        setOnClicks();


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the bio and counts refresh when the user comes back from the
        // creator or history screens this fragment starts.
        loadData();
    }


    /**
     * The profile image, the name and the settings icon all route to settingsOnClick; only the
     * public-profile text routes to publicOnClick. Each handler uses profileFragmentListener
     * directly, so a tap before the listener is set throws a NullPointerException.
     */
    private void setOnClicks() {
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                profileFragmentListener.settingsOnClick();

            }
        });

        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                profileFragmentListener.settingsOnClick();

            }
        });

        publicProfileTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                profileFragmentListener.publicOnClick();

            }
        });

        settingsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                profileFragmentListener.settingsOnClick();

            }
        });

        // Slot N (1 to 3) opens the creator only while clicksToday is at most N-1, which matches
        // the slots still drawn with the add icon. Example: with clicksToday 1, this first slot
        // shows a check and does nothing, while slots two and three open the creator. Before the
        // first activity reply, activityItem is null and no slot reacts for subscribers.
        todayAdd1ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    if (activityItem != null && activityItem.personal.clicksToday <= 0) {
                        Intent i = new Intent();
                        i.setClass(getActivity(), CreatorActivity.class);
                        startActivity(i);
                    }
                } else {
                    Intent upsellIntent = new Intent();
                    upsellIntent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(upsellIntent);
                }

            }
        });


        // Opens only while clicksToday is 0 or 1, meaning the second slot is not yet checked.
        todayAdd2ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    if (activityItem != null && activityItem.personal.clicksToday <= 1) {
                        Intent i = new Intent();
                        i.setClass(getActivity(), CreatorActivity.class);
                        startActivity(i);
                    }
                } else {
                    Intent upsellIntent = new Intent();
                    upsellIntent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(upsellIntent);
                }

            }
        });


        // Opens while clicksToday is at most 2; at 3 every slot is checked and none opens.
        todayAdd3ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
                    if (activityItem != null && activityItem.personal.clicksToday <= 2) {
                        Intent i = new Intent();
                        i.setClass(getActivity(), CreatorActivity.class);
                        startActivity(i);
                    }
                } else {
                    Intent upsellIntent = new Intent();
                    upsellIntent.setClass(getActivity(), SubscriptionUpsellActivity.class);
                    startActivity(upsellIntent);
                }

            }
        });


    }

    /**
     * The host must call this before the user can tap. The fragment keeps only this one listener
     * and replaces any earlier one.
     */
    public void setProfileFragmentListener(ProfileFragmentListener listener) {
        profileFragmentListener = listener;
    }

    /**
     * Starts two requests that run independently; their callbacks may arrive in either order, and
     * each updates only its own views.
     */
    public void loadData() {
        ProfileManager.INSTANCE.getUser(ProfileManager.INSTANCE.getCurrentUser().userId, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject result, JSONArray items) {
                try {
                    // The bio comes from ProfileManager's current user, not from result. Any
                    // exception while setting it is swallowed, and the old text stays.
                    bioTextView.setText(ProfileManager.INSTANCE.getCurrentUser().bio);
                } catch (Exception e) {
                }
            }

            // On failure nothing changes, so the screen keeps whatever it showed before.
            @Override
            public void failed(ApiError apiError, @Nullable VolleyError error) {

            }
        });

        ContentManager.INSTANCE.getActivity(new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject result, JSONArray items) {
                // The whole result object is mapped onto a fresh ActivityItem, replacing the
                // previous one that the add-slot handlers read.
                activityItem = new Gson().fromJson(result.toString(), ActivityItem.class);
                // Views are filled only after activityItem is set, since setViewsWithActivityItem
                // reads every figure from it.
                setViewsWithActivityItem();

            }

            // As with the user request, a failed activity load leaves activityItem and the views
            // unchanged.
            @Override
            public void failed(ApiError apiError, @Nullable VolleyError error) {

            }
        });

    }

    /**
     * Requires activityItem with non-null personal and global parts; it is called only from the
     * activity success callback.
     */
    private void setViewsWithActivityItem() {
        // clicksToday picks how many of the three slots, counted left to right, show a check on
        // orange. Example: 2 checks slots one and two and leaves slot three as add. A value
        // outside 0 to 3 matches no case and leaves the slot images as they were.
        switch (activityItem.personal.clicksToday) {
            case 0:
                todayAdd1ImageView.setImageResource(R.drawable.icon_add);
                todayAdd1ImageView.setBackgroundResource(R.drawable.add_button_circle_white);
                todayAdd2ImageView.setImageResource(R.drawable.icon_add);
                todayAdd2ImageView.setBackgroundResource(R.drawable.add_button_circle_white);
                todayAdd3ImageView.setImageResource(R.drawable.icon_add);
                todayAdd3ImageView.setBackgroundResource(R.drawable.add_button_circle_white);
                break;
            case 1:
                todayAdd1ImageView.setImageResource(R.drawable.icon_check);
                todayAdd1ImageView.setBackgroundResource(R.drawable.circle_orange);
                todayAdd2ImageView.setImageResource(R.drawable.icon_add);
                todayAdd2ImageView.setBackgroundResource(R.drawable.add_button_circle_white);
                todayAdd3ImageView.setImageResource(R.drawable.icon_add);
                todayAdd3ImageView.setBackgroundResource(R.drawable.add_button_circle_white);
                break;
            case 2:
                todayAdd1ImageView.setImageResource(R.drawable.icon_check);
                todayAdd1ImageView.setBackgroundResource(R.drawable.circle_orange);
                todayAdd2ImageView.setImageResource(R.drawable.icon_check);
                todayAdd2ImageView.setBackgroundResource(R.drawable.circle_orange);
                todayAdd3ImageView.setImageResource(R.drawable.icon_add);
                todayAdd3ImageView.setBackgroundResource(R.drawable.add_button_circle_white);
                break;
            case 3:
                todayAdd1ImageView.setImageResource(R.drawable.icon_check);
                todayAdd1ImageView.setBackgroundResource(R.drawable.circle_orange);
                todayAdd2ImageView.setImageResource(R.drawable.icon_check);
                todayAdd2ImageView.setBackgroundResource(R.drawable.circle_orange);
                todayAdd3ImageView.setImageResource(R.drawable.icon_check);
                todayAdd3ImageView.setBackgroundResource(R.drawable.circle_orange);
                break;
        }

        // The unit is Day unless the streak exceeds 1: 1 gives "1 Day", 4 gives "4 Days", and 0
        // also gives "0 Day".
        String currentRunDay = "Day";
        if (activityItem.personal.currentStreak > 1) {
            currentRunDay = "Days";
        }
        insightsCurrentRunTextView.setText(activityItem.personal.currentStreak + " " + currentRunDay);

        // Same rule as the current run, written the other way round: a streak of at most 1 takes
        // Day.
        String longestRunDays = "Days";
        if (activityItem.personal.longestStreak <= 1) {
            longestRunDays = "Day";
        }
        insightLongestDayTextView.setText(activityItem.personal.longestStreak + " " + longestRunDays);
        // The target message repeats the longest streak, so a longest streak of 7 shows "Go for
        // 7!".
        insightLongestDayMessageTextView.setText("Go for " + activityItem.personal.longestStreak + "!");

        insightBestDayTextView.setText(activityItem.personal.bestDay + " THX");

        // The most-sent row shows only when its count is above zero; otherwise GONE removes it
        // from the layout so it takes no space.
        if (activityItem.personal.mostSentCount > 0) {
            insightMostSentToLayout.setVisibility(View.VISIBLE);
            insightMostSentTextView.setText(activityItem.personal.mostSentCount + " THX");
            // NetworkImageView fetches the photo through the shared Volley image loader from
            // VolleySingleton.
            insightMostSentProfileImageView.setImageUrl(activityItem.personal.mostSentProfileImage, VolleySingleton.getInstance(getContext()).getImageLoader());
            insightMostSentNameTextView.setText(activityItem.personal.mostSentName);
        } else {
            insightMostSentToLayout.setVisibility(View.GONE);
        }


        // Same rule for the most-received row.
        if (activityItem.personal.mostReceivedCount > 0) {
            insightMostFromLayout.setVisibility(View.VISIBLE);
            insightMostFromTextView.setText(activityItem.personal.mostReceivedCount + " THX");
            insightMostFromProfileImageView.setImageUrl(activityItem.personal.mostReceivedProfileImage, VolleySingleton.getInstance(getContext()).getImageLoader());
            insightMostFromNameTextView.setText(activityItem.personal.mostReceivedName);
        } else {
            insightMostFromLayout.setVisibility(View.GONE);
        }


        // Each period pairs the user's own count (personal) with the global count (global), both
        // followed by THX.
        thxTodayTextView.setText(activityItem.personal.clicksToday + " THX");
        thxWorldTodayTextView.setText(activityItem.global.clicksToday + " THX");
        thxWeekTextView.setText(activityItem.personal.clicksThisWeek + " THX");
        thxWorldWeekTextView.setText(activityItem.global.clicksThisWeek + " THX");
        thxMonthTextView.setText(activityItem.personal.clicksThisMonth + " THX");
        thxWorldMonthTextView.setText(activityItem.global.clicksThisMonth + " THX");
        thxYearTextView.setText(activityItem.personal.clicksThisYear + " THX");
        thxWorldYearTextView.setText(activityItem.global.clicksThisYear + " THX");
    }

    /**
     * getMonth is zero-based here, the same as java.util.Calendar, so 1 is added for the request.
     * For example, March is 2 locally and is sent as 3. The days are marked in the month asked
     * for, even when the user has paged on before they arrive.
     */
    private void loadDataDays() {
        final CalendarDay month = calendarView.getCurrentDate();
        ContentManager.INSTANCE.getActivityDays(month.getMonth() + 1, month.getYear(), new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject result, JSONArray items) {
                // Stored in a field, but each reply overwrites it, so it holds whichever month
                // answered last.
                profileCalendarItem = new Gson().fromJson(result.toString(), ProfileCalendarItem.class);
                // The total is written only if the calendar still shows the requested month, so a
                // late reply for a month the user has paged away from cannot overwrite the visible
                // count.
                if (month.equals(calendarView.getCurrentDate()))
                    journalTotalEntriesTextView.setText(profileCalendarItem.count + " TOTAL ENTRIES");

                // Each string is parsed as a day of month and combined with the requested year and
                // zero-based month, as Calendar.set expects. Example: month index 2 with days "3"
                // and "14" marks the 3rd and 14th of March. A non-numeric entry throws
                // NumberFormatException inside the callback.
                for (int i = 0; i < profileCalendarItem.days.length; i++) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(month.getYear(), month.getMonth(), Integer.parseInt(profileCalendarItem.days[i]));
                    calendarView.setDateSelected(calendar, true);
                }

            }

            @Override
            public void failed(ApiError apiError, @Nullable VolleyError error) {

            }
        });
    }


    /**
     * The host implements this. settingsOnClick serves three views, and publicOnClick serves one.
     */
    public interface ProfileFragmentListener {
        void settingsOnClick();

        void publicOnClick();
    }

}

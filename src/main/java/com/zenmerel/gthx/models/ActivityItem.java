/*
 * Gson model for click activity, split into a global block and a personal block. Both blocks share
 * six count fields read from identical JSON keys. Personal adds last-click and last-received
 * times, streaks, best day, and details of the user most received from and the user most sent to.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class ActivityItem {

    @SerializedName("global")
    public Global global;

    @SerializedName("personal")
    public Personal personal;

    /**
     * Keys missing from the JSON leave these ints at 0, since Gson only sets fields whose keys are
     * present.
     */
    public class Global {
        @SerializedName("clicks_today") public int clicksToday;
        @SerializedName("clicks_this_week") public int clicksThisWeek;
        @SerializedName("clicks_this_month") public int clicksThisMonth;
        @SerializedName("clicks_this_year") public int clicksThisYear;
        @SerializedName("total_clicks") public int totalClicks;
        @SerializedName("avg_clicks") public int avgClicks;
    }

    public class Personal {
        @SerializedName("clicks_today") public int clicksToday;
        @SerializedName("clicks_this_week") public int clicksThisWeek;
        @SerializedName("clicks_this_month") public int clicksThisMonth;
        @SerializedName("clicks_this_year") public int clicksThisYear;
        @SerializedName("total_clicks") public int totalClicks;
        @SerializedName("avg_clicks") public int avgClicks;
        /**
         * Read as long, unlike the int counters around it.
         */
        @SerializedName("last_click_time") public long lastClickTime;
        @SerializedName("last_received_time") public long lastReceivedTime;
        @SerializedName("consecutive_days") public int consecutiveDays;
        @SerializedName("best_day") public int bestDay;

        /**
         * Together with the four fields below, this describes one other user; the strings stay
         * null when the server omits them.
         */
        @SerializedName("most_received_user_id") public String mostReceivedUserId;
        @SerializedName("most_received_username") public String mostReceivedUsername;
        @SerializedName("most_received_name") public String mostReceivedName;
        @SerializedName("most_received_count") public int mostReceivedCount;
        @SerializedName("most_received_profile_image") public String mostReceivedProfileImage;

        /**
         * Mirrors the most_received group for the opposite direction.
         */
        @SerializedName("most_sent_user_id") public String mostSentUserId;
        @SerializedName("most_sent_username") public String mostSentUsername;
        @SerializedName("most_sent_name") public String mostSentName;
        @SerializedName("most_sent_count") public int mostSentCount;
        @SerializedName("most_sent_profile_image") public String mostSentProfileImage;

        /**
         * Both streak values stay 0 when absent, so 0 cannot be told apart from a missing key.
         */
        @SerializedName("current_streak") public int currentStreak;
        @SerializedName("longest_streak") public int longestStreak;
    }
}

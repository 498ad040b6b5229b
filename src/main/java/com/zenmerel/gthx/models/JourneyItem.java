/*
 * Gson model for one user entry in a journey's users list. It holds identity fields, a colour, a
 * new-item count, and the most recent click's id, time and thumbnail URL.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class JourneyItem {

    @SerializedName("type") public String type;
    @SerializedName("user_id") public String userId;
    @SerializedName("leader_id") public String leaderId;
    @SerializedName("username") public String username;
    @SerializedName("name") public String name;
    @SerializedName("color") public String color;
    /**
     * Stays 0 when absent.
     */
    @SerializedName("new_count") public int newCount;
    @SerializedName("most_recent_click_id") public String mostRecentClickId;
    /**
     * A String, unlike long timestamps such as CourseItem.createdTime, so it must be parsed before
     * any numeric comparison.
     */
    @SerializedName("most_recent_click_time") public String mostRecentClickTime;
    @SerializedName("most_recent_thumbnail_url") public String mostRecentThumbnailUrl;
    @SerializedName("leader_category_name") public String leaderCategoryName;
}

/*
 * Gson target for one user record. Java field names often differ from the JSON keys, for example
 * profile_image fills imageKey and leader_category_name fills category, so match server data by
 * key, not by field name.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class UserItem {

    @SerializedName("user_id")
    public String userId;

    @SerializedName("name")
    public String name;

    @SerializedName("bio")
    public String bio;

    @SerializedName("bio_long")
    public String bioLong;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("profile_image")
    public String imageKey;

    @SerializedName("portrait_image")
    public String portraitImageKey;

    public String image;

    /**
     * intro_video_url fills videoKey.
     */
    @SerializedName("intro_video_url")
    public String videoKey;

    @SerializedName("leader_id")
    public String leaderId;

    @SerializedName("leader_category_name")
    public String category;

    @SerializedName("type")
    public String type;

    @SerializedName("username")
    public String username;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("phone_number")
    public String phoneNumber;

    public HashMap<String, String> additionalEmails;

    public HashMap<String, String> additionalPhones;

    @SerializedName("email")
    public String email;

    @SerializedName("phone")
    public String phone;

    @SerializedName("color")
    public String color;

    @SerializedName("group_id")
    public String groupId;

    /**
     * Booleans default to false when their key is missing.
     */
    @SerializedName("is_premium")
    public boolean isPremium;

    @SerializedName("is_trial")
    public boolean isTrial;

    @SerializedName("self")
    public boolean isSelf;

    @SerializedName("followed")
    public boolean isFollowed;

    @SerializedName("subscribed")
    public boolean isSubscribed;

    /**
     * These are two separate values: last_activity parses into a long, while the camelCase key
     * lastActivityTime is kept as text.
     */
    @SerializedName("last_activity")
    public long lastActivity;

    @SerializedName("lastActivityTime")
    public String lastActivityTime;

    @SerializedName("journal_count")
    public int journalCount;

    @SerializedName("thanks_count")
    public int thanksCount;

    @SerializedName("new_count")
    public int newCount;

    public boolean isContacts;

}

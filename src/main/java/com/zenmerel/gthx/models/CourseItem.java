/*
 * Gson model for one content item, used in every section array of HomeDTO. The item and every
 * nested class implement Serializable, so a whole item can be passed through Java serialization.
 * For a non-null sessions list to serialize, each ModularFeedItem in it must be Serializable too,
 * or writing throws NotSerializableException.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CourseItem implements Serializable {

    @SerializedName("course_id") public String courseId;
    @SerializedName("leader_category_name") public String leaderCategoryName;
    @SerializedName("leader_id") public String leaderId;
    @SerializedName("user_id") public String userId;
    @SerializedName("message_id") public String messageId;

    /**
     * Stays 0 when the key is absent.
     */
    @SerializedName("created_time") public long createdTime;

    @SerializedName("profile_image") public String profileImage;
    @SerializedName("tile_image_url") public String tileImageUrl;
    @SerializedName("course_name") public String courseName;
    @SerializedName("username") public String username;

    @SerializedName("color") public String color;
    @SerializedName("video_url") public String videoUrl;
    @SerializedName("transcoded_video_url") public String transcodedVideoUrl;
    @SerializedName("image_url") public String imageUrl;
    @SerializedName("background_image_url") public String backgroundImageUrl;

    /**
     * Stays 0 when absent, so position 0 and a missing key look the same.
     */
    @SerializedName("featured_pos") public int featuredPos;
    @SerializedName("description") public String description;
    @SerializedName("new_count") public int newCount;

    @SerializedName("is_free") public boolean isFree;
    @SerializedName("followed") public boolean followed;

    /**
     * The nested class named Object shadows java.lang.Object throughout CourseItem, so a plain
     * Object written anywhere in this class means CourseItem.Object; write java.lang.Object when
     * the built-in type is meant.
     */
    @SerializedName("object") public Object object;
    /**
     * A single Session wrapper rather than an array; the entries live in its items list.
     */
    @SerializedName("sessions") public Session sessions;

    @SerializedName("share_image_key") public String shareImageKey;
    @SerializedName("share_link") public String shareLink;

    @SerializedName("display_text") public String displayText;

    @SerializedName("external_link") public String externalLink;

    @SerializedName("name") public String name;
    @SerializedName("title") public String title;
    @SerializedName("subtitle") public String subtitle;

    /**
     * As a non-static inner class, each Session keeps a hidden reference to its enclosing
     * CourseItem, so serializing a Session also serializes that CourseItem.
     */
    public class Session implements Serializable {
        @SerializedName("items") public ArrayList<ModularFeedItem> items;
    }

    public class Object implements Serializable {
        @SerializedName("type") public String type;
        @SerializedName("id") public String id;

        @SerializedName("extra") public Extra extra;

        public class Extra implements Serializable {

            @SerializedName("appreciated") public boolean appreciated = false;

            /**
             * Uses the same Friends shape as each entry in the friends array.
             */
            @SerializedName("user") public Friends user;

            @SerializedName("friends") public Friends[] friends;
            public class Friends implements Serializable {
                @SerializedName("user_id") public String userId;
                @SerializedName("username") public String username;
                @SerializedName("name") public String name;
                @SerializedName("profile_image") public String profileImage;
            }

            @SerializedName("click") public Click click;
            /**
             * Carries only the click id.
             */
            public class Click implements Serializable {
                @SerializedName("click_id") public String clickId;
            }

        }
    }
}

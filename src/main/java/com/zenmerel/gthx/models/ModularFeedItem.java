/*
 * Plain data holder that a Gson parse fills from one feed item object, each field taking the JSON
 * key named in its @SerializedName annotation. It has no behaviour of its own, and values are read
 * and written directly through public fields. Because it implements Serializable, Java
 * serialization writes it field by field, which also requires the CommentItem elements to be
 * serializable at runtime.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ModularFeedItem implements Serializable {

    @SerializedName("color")
    public String color;

    @SerializedName("id")
    public String id;

    @SerializedName("item_type")
    public String itemType;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("from_user_id")
    public String fromUserId;

    @SerializedName("from_user_name")
    public String fromUserName;

    @SerializedName("to_user_id")
    public String toUserId;

    @SerializedName("to_user_name")
    public String toUserName;

    @SerializedName("leader_id")
    public String leaderId;

    @SerializedName("leader_category_name")
    public String leaderCategoryName;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("secondary_image_url")
    public String secondaryImageUrl;

    @SerializedName("display_type")
    public String displayType;

    @SerializedName("creator")
    public String creator;

    /**
     * Count and flag fields are primitives, so a key missing from the JSON leaves them at 0 or
     * false rather than null, and readers cannot tell an absent value from zero.
     */
    @SerializedName("like_count")
    public int likeCount;

    @SerializedName("comment_count")
    public int commentCount;

    @SerializedName("new_comment_count")
    public int newCommentCount;

    @SerializedName("like")
    public boolean like;

    @SerializedName("is_sender")
    public boolean isSender;

    @SerializedName("is_leader")
    public boolean isLeader;

    /**
     * Times are kept as raw long values exactly as sent; this class applies no unit or conversion.
     */
    @SerializedName("created_time")
    public long createdTime;

    @SerializedName("last_comment_time")
    public long lastCommentTime;

    @SerializedName("is_completed")
    public boolean isCompleted;

    @SerializedName("is_available")
    public boolean isAvailable;

    @SerializedName("is_free")
    public boolean isFree;

    @SerializedName("is_public")
    public boolean isPublic;

    @SerializedName("is_world")
    public boolean isWorld;

    @SerializedName("video_url")
    public String videoUrl;

    @SerializedName("audio_url")
    public String audioUrl;

    @SerializedName("new_count")
    public int newCount;

    @SerializedName("background_image_url")
    public String backgroundImageUrl;

    @SerializedName("media_type")
    public String mediaType;

    @SerializedName("video_poster_url")
    public String videoPosterUrl;

    @SerializedName("video_transcoded")
    public boolean videoTranscoded;

    /**
     * Nested array parsed element by element into CommentItem; it stays null when the key is
     * absent, so readers should check before iterating.
     */
    @SerializedName("comments")
    public CommentItem[] comments;

    @SerializedName("disable_date_card")
    public boolean disableDateCard;

    @SerializedName("reported")
    public boolean reported;

    @SerializedName("saved")
    public boolean saved;

    @SerializedName("appreciated")
    public boolean appreciated;

    @SerializedName("msg")
    public String msg;

    @SerializedName("narrator")
    public String narrator;

    @SerializedName("transcript")
    public String transcript;

}

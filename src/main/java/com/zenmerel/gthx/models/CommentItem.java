/*
 * Gson model for one comment, which can carry text, media URLs, reply counts and nested replies.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class CommentItem {

    @SerializedName("comment_id") public String commentId;
    @SerializedName("parent_comment_id") public String parentCommentId;
    @SerializedName("comment_time") public long commentTime;
    @SerializedName("comment_user_id") public String commentUserId;
    @SerializedName("comment_user_name") public String commentUserName;
    @SerializedName("comment") public String comment;
    @SerializedName("media_type") public String mediaType;
    @SerializedName("audio_url") public String audioUrl;
    @SerializedName("image_url") public String imageUrl;
    @SerializedName("video_url") public String videoUrl;
    @SerializedName("video_poster_url") public String videoPosterUrl;
    @SerializedName("replies_count") public int repliesCount;
    @SerializedName("depth") public int depth;
    /**
     * Read as an int, unlike the string ids above.
     */
    @SerializedName("next_token") public int nextToken;

    /**
     * Uses this same class, so replies can themselves hold replies to whatever depth the JSON
     * nests. The array is null when the key is absent, while repliesCount stays 0.
     */
    @SerializedName("comments") public CommentItem[] comments;
}

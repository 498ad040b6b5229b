/*
 * Gson model for the comments on a click, together with the clicking user's profile image, id,
 * name and username. Each Comments entry mixes fields read from JSON with plain flags that have no
 * key annotation.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FeedItemComments {

    @SerializedName("comments") public ArrayList<Comments> comments;

    @SerializedName("click_user_profile_image") public String clickUserProfileImage;
    /**
     * The key is spelled clicK_user_id with a capital K, and Gson matches keys exactly, so
     * clickUserId is filled only when the JSON uses that spelling.
     */
    @SerializedName("clicK_user_id") public String clickUserId;
    @SerializedName("click_user_name") public String clickUserName;
    @SerializedName("click_user_username") public String clickUserUsername;

    public class Comments {
        @SerializedName("comment_id") public String commentId;
        @SerializedName("parent_comment_id") public String parentCommentId;

        @SerializedName("commenter_user_id") public String commenterUserId;
        @SerializedName("commenter_username") public String commenterUsername;
        @SerializedName("comment") public String comment;
        @SerializedName("comment_time") public long commentTime;

        @SerializedName("display_type") public String displayType;
        public ReplyComments replyComments;

        /**
         * Holds further Comments, so replies can nest recursively.
         */
        public class ReplyComments {
            @SerializedName("comments") public ArrayList<Comments> comments;
        }

        @SerializedName("replies_count") public int repliesCount;
        @SerializedName("depth") public int depth;

        /**
         * Neither flag has a key annotation, and both start false.
         */
        public boolean isReplying = false;
        public boolean isShowingReplies = false;
    }
}

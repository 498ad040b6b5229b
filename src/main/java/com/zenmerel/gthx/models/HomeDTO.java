/*
 * Gson model for the home payload. It holds top-level flags, app and screen settings, a quick-thx
 * block and a welcome audio block. It also has five sections (messages, subscription,
 * new_from_friends, ad, share), each an array of type-tagged wrappers that hold CourseItem arrays.
 * Any section array is null when its key is absent, so callers must check before iterating.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class HomeDTO {

    @SerializedName("header_text") public String headerText;
    @SerializedName("is_subscribed") public boolean isSubscribed;
    /**
     * Declared with the nested HomeDTO.FirstRunGoals type below, not the top-level class of the
     * same name, so it reads type, day and button_text rather than the goal-event flags.
     */
    @SerializedName("first_run_goals") public FirstRunGoals firstRunGoals;

    @SerializedName("app") public App app;
    @SerializedName("subscription_product_id") public String subscrptionProductId;
    @SerializedName("screen") public Screen screen;
    @SerializedName("count") public UserCountItem count;

    @SerializedName("quickthx") public Quickthx quickthx;
    @SerializedName("welcome") public Welcome welcome;


    @SerializedName("messages") public Messages[] messages;
    @SerializedName("subscription") public Subscription[] subscription;
    @SerializedName("new_from_friends") public NewFromFriends[] newFromFriends;
    @SerializedName("ad") public Ad[] ad;
    @SerializedName("share") public Share[] share;

    public class App {
        @SerializedName("version") public String version;
        /**
         * A String here, while IapProducts.Items.minBuild is an int, so comparing it with a build
         * number requires parsing first.
         */
        @SerializedName("min_build") public String min_build;
        @SerializedName("s3_prefix") public String s3Prefix;
        @SerializedName("forced_subscription") public boolean forcedSubscription;
    }

    public class Screen {
        /**
         * Stays 0 when absent.
         */
        @SerializedName("num_friends_to_send_thx") public int numFriendsToSendThx;
        @SerializedName("background_color") public String backgroundColor;
    }

    public class Quickthx {
        @SerializedName("type") public String type;
        @SerializedName("count") public int count;
        @SerializedName("title") public String title;
        @SerializedName("subtitle") public String subtitle;
        @SerializedName("quote") public String quote;
    }

    public class Messages {
        @SerializedName("type") public String type;
        @SerializedName("title") public String title;
        @SerializedName("items") public CourseItem[] items;
    }

    public class Subscription {
        @SerializedName("type") public String type;
        @SerializedName("items") public CourseItem[] items;
    }

    public class NewFromFriends {
        @SerializedName("type") public String type;
        @SerializedName("title") public String title;
        @SerializedName("items") public CourseItem[] items;
    }

    public class Ad {
        @SerializedName("type") public String type;
        @SerializedName("items") public CourseItem[] items;
    }

    public class Share {
        @SerializedName("type") public String type;
        @SerializedName("items") public CourseItem[] items;
    }

    public class Welcome {
        @SerializedName("type") public String type;
        @SerializedName("audio_url") public String audioUrl;
    }

    /**
     * Shadows com.zenmerel.gthx.models.FirstRunGoals inside HomeDTO; refer to the top-level class
     * by its full name when it is needed here.
     */
    public class FirstRunGoals {
        @SerializedName("type") public String type;
        @SerializedName("day") public int day;
        @SerializedName("button_text") public String buttonText;
    }
}

/*
 * Gson model for a journey response whose clicks and users sections each wrap an items array, of
 * ModularFeedItem and JourneyItem respectively.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class ApiJourney {

    @SerializedName("clicks")
    public Clicks clicks;

    @SerializedName("users")
    public Users users;

    public class Clicks {
        @SerializedName("items")
        public ModularFeedItem[] items;
    }

    public class Users {
        @SerializedName("items")
        public JourneyItem[] items;
    }
}

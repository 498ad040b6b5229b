/*
 * Gson target for four integer counts plus a nested user object whose only field is a weekly
 * count.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class UserCountItem {

    @SerializedName("session")
    public int session;

    @SerializedName("journal")
    public int journal;

    @SerializedName("badge")
    public int badge;

    @SerializedName("personal")
    public int personal;

    @SerializedName("user")
    public User user;

    public class User {

        @SerializedName("weekly")
        public int weekly;

    }

}

/*
 * Gson target for one month's entry total and day-of-month strings.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class ProfileCalendarItem {

    @SerializedName("count")
    public int count;

    @SerializedName("days")
    public String[] days;
}

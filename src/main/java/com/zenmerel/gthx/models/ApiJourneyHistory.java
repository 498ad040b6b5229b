/*
 * Gson model for journey history, holding a type string and a list of ModularFeedItem entries.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ApiJourneyHistory {

    @SerializedName("type")
    public String type;

    @SerializedName("items")
    public ArrayList<ModularFeedItem> items;
}

/*
 * Gson model for the discover response, pairing an array of tags with an array of feed tiles.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class DiscoverDTO {

    @SerializedName("tags") public DiscoverTags[] tags;

    @SerializedName("items") public DiscoverFeedItem[] items;
}

/*
 * Gson model for one discover tag, holding its display name and tag id.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class DiscoverTags {

    @SerializedName("name") public String name;
    @SerializedName("tag_id") public String tagId;
}

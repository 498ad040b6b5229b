package com.zenmerel.gthx.models;

// The asset list (CONTENT_ASSETS answer: stickers and GIFs, paged with next_token).

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of GIFs or stickers and the offset of the next page.
 */
public class AssetItemList {

    @SerializedName("items")
    public ArrayList<AssetItem> items;

    @SerializedName("next_token")
    public int nextToken;

    /**
     * One asset; passed between activities as a Serializable extra.
     */
    public static class AssetItem implements Serializable {

        @SerializedName("path")
        public String path;
    }
}

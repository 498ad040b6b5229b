/*
 * Gson model for one discover tile, with a display name, the type and id of the object it points
 * to, and a tile colour and image. It also has an extra block whose nested object repeats an id
 * and type pair.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class DiscoverFeedItem {

    @SerializedName("name") public String name;

    @SerializedName("object_type") public String objectType;
    @SerializedName("object_id") public String objectId;

    @SerializedName("tile_color") public String tileColor;
    @SerializedName("tile_image_url") public String tileImageUrl;

    @SerializedName("discover_id") public String discoverId;
    @SerializedName("version") public String version;

    @SerializedName("extra") public Extra extra;

    public class Extra {
        @SerializedName("id") public String id;
        @SerializedName("object") public Object object;
        @SerializedName("type") public String type;
        /**
         * Both flags stay false when the keys are absent.
         */
        @SerializedName("followed") public boolean followed;
        @SerializedName("is_free") public boolean isFree;

        /**
         * Named Object, this class shadows java.lang.Object everywhere inside Extra, so
         * java.lang.Object must be spelled out there.
         */
        public class Object {
            @SerializedName("id") public String id;
            @SerializedName("type") public String type;
        }
    }
}

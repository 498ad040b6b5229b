/*
 * Gson model for the in-app purchase product list. It holds a disclaimer text, a boolean code and
 * a list of items. Each item carries two product ids, a numeric price, a minimum build, and
 * several display strings for price, trial and promotion.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class IapProducts {

    @SerializedName("disclaimer_text") public String disclaimerText;
    /**
     * Despite its name, this field is a boolean, not a numeric code.
     */
    @SerializedName("code") public boolean code;
    @SerializedName("items") public ArrayList<Items> items;

    public class Items{

        @SerializedName("product_id") public String productId;
        /**
         * A double, whereas the price text fields below hold strings.
         */
        @SerializedName("price") public double price;
        @SerializedName("term") public String term;
        /**
         * An int here, unlike the String min_build in HomeDTO.App.
         */
        @SerializedName("min_build") public int minBuild;
        @SerializedName("button_text") public String buttonText;
        @SerializedName("is_popular") public boolean isPopular;
        @SerializedName("price_text") public String priceText;
        @SerializedName("charging_price_text") public String chargingPriceText;
        @SerializedName("original_price_text") public String originalPriceText;
        @SerializedName("display_subname") public String displaySubname;
        @SerializedName("display_name") public String displayName;
        @SerializedName("display_description") public String displayDescription;
        @SerializedName("trial_text") public String trialText;
        @SerializedName("promo_text") public String promoText;
        /**
         * Read from its own key, separate from product_id.
         */
        @SerializedName("google_product_id") public String googleProductId;
    }
}

/*
 * Gson model for a Google Places autocomplete response that keeps only each prediction's main and
 * secondary text; all other keys are ignored.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GoogleMapPlaces {

    @SerializedName("predictions")
    public ArrayList<Predictions> predictions;

    public class Predictions{

        @SerializedName("structured_formatting")
        public StructuredFormatting structuredFormatting;

        public class StructuredFormatting{

            @SerializedName("main_text")
            public String mainText;

            @SerializedName("secondary_text")
            public String secondaryText;

        }
    }
}

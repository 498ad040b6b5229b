/*
 * Gson model for a Google Places nearby search response that reads only each result's name and
 * vicinity.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GoogleMapPlacesNearBy {

    @SerializedName("results")
    public ArrayList<Results> results;

    public class Results{

        @SerializedName("vicinity")
        public String vicinity;

        @SerializedName("name")
        public String name;

    }
}

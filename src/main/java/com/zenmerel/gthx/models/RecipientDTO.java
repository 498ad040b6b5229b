/*
 * Gson target pairing a name with a list of UserItem entries.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RecipientDTO {

    @SerializedName("name")
    public String name;

    @SerializedName("items")
    public ArrayList<UserItem> items;

}

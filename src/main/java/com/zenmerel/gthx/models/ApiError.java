/*
 * Gson model for an API error body, holding a status flag, an error code string and an error
 * message.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class ApiError {

    @SerializedName("status")
    public boolean status;

    @SerializedName("errcode")
    public String errcode;

    @SerializedName("error")
    public String error;
}

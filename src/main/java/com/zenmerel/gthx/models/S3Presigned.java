/*
 * Gson target holding two strings read from key and s3_prefix.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class S3Presigned {

    @SerializedName("key")
    public String key;

    @SerializedName("s3_prefix")
    public String s3Prefix;

}

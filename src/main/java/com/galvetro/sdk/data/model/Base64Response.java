/*
 * Holds a data string and an optional Error read by Gson; data starts as an empty string, so it
 * stays non-null when the key is absent.
 */
package com.galvetro.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Base64Response {
    @Expose
    @SerializedName("data")
    private String data = "";

    @Expose
    @SerializedName("error")
    private Error error;


    public String getData() {
        return data;
    }

    public Error getError() {
        return error;
    }
}

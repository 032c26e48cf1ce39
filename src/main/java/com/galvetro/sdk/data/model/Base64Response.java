package com.galvetro.sdk.data.model;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * Response carrying a string payload under "data" and an optional error under "error".
 */
public class Base64Response {
    @Exposed
    @SerializedName("data")
    private String data = "";

    @Exposed
    @SerializedName("error")
    private Error error;


    public String getData() {
        return data;
    }

    public Error getError() {
        return error;
    }
}

package com.galvetro.sdk.data.model;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * Sync acknowledgement carrying only the server's "result" string.
 */
public class SyncResponse {
    @Exposed
    @SerializedName("result")
    private String result;


    public String getResult() {
        return result;
    }
}

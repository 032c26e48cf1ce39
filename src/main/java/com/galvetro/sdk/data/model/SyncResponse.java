/*
 * Holds a single result string read from the result key.
 */
package com.galvetro.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncResponse {
    @Expose
    @SerializedName("result")
    private String result;


    public String getResult() {
        return result;
    }
}

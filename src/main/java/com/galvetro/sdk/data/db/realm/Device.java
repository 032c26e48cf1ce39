package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The device chosen with setDevice, as the device API returns it; it is looked up by code.
 */
public class Device extends RealmObject {

    @SerializedName("code")
    @Expose
    private String code;
}

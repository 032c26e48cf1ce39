package com.galvetro.sdk.data.model;

import serialization.Exposed;
import serialization.SerializedName;

@SuppressWarnings("unused")
public class Error {
    @Exposed
    @SerializedName("code")
    private Integer code;

    @Exposed
    @SerializedName("errorType")
    private String errorType;

    @Exposed
    @SerializedName("message")
    private String message = "";


    public Integer getCode() {
        return code;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Setters let an error be built locally as well as deserialized.
     */
    public void setCode(Integer code) {
        this.code = code;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

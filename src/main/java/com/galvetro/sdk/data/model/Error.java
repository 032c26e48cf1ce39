/*
 * Error payload with a numeric code, a type string and a message, readable from JSON and settable
 * by code. The message starts as an empty string, so a missing key leaves it non-null, while code
 * and errorType stay null.
 */
package com.galvetro.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Error {
    @Expose
    @SerializedName("code")
    private Integer code;

    @Expose
    @SerializedName("errorType")
    private String errorType;

    @Expose
    @SerializedName("message")
    private String message = "";


    /**
     * Boxed Integer, so unboxing a missing code into an int throws NullPointerException.
     */
    public Integer getCode() {
        return code;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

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

/*
 * Plain, non-Realm holder of eight user string fields, all private and set only by the
 * constructor; the class declares no accessors, so the values are not readable through this class.
 */
package com.galvetro.sdk.data.db.realm;

public class User {
    private String id;

    private String name;

    private String appId;

    private String mode;

    private String type;

    private String createdAt;

    private String level;

    private String locationCode;

    public User(String id, String name, String appId, String mode, String type, String createdAt, String level, String locationCode) {
        this.id = id;
        this.name = name;
        this.appId = appId;
        this.mode = mode;
        this.type = type;
        this.createdAt = createdAt;
        this.level = level;
        this.locationCode = locationCode;
    }
}

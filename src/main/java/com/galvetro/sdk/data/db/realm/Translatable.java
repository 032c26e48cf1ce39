/*
 * Holds one text in three variants, en, zhTw and zhCn, as a Realm object whose fields Gson fills
 * from JSON. The zhTw and zhCn getters fall back to en when their own variant is empty, toString
 * returns en, and the append methods extend one variant in place.
 */
package com.galvetro.sdk.data.db.realm;

import android.text.TextUtils;

import io.realm.RealmObject;

import com.google.gson.annotations.Expose;

public class Translatable extends RealmObject {
    @Expose
    private String zhTw;
    @Expose
    private String en;
    @Expose
    private String zhCn;

    public String getZhCn() {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to en, which may itself be
        // null.
        if (TextUtils.isEmpty(zhCn)) {
            return en;
        } else {
            return zhCn;
        }
    }

    public String getZhTw() {
        if (TextUtils.isEmpty(zhTw)) {
            return en;
        } else {
            return zhTw;
        }
    }

    @Override
    public String toString() {
        // Returns en with no fallback, so a text holding only zhTw or zhCn prints as null.
        return en;
    }

    public Translatable() {
    }

    public Translatable(String en, String zhTw, String zhCn) {
        this.en = en;
        this.zhTw = zhTw;
        this.zhCn = zhCn;
    }

    /**
     * Plain string concatenation: when en is null the result starts with the text null followed by
     * content, so set a value first.
     */
    public void appendEn(String content) {
        this.en += content;
    }

    public void appendZhCn(String content) {
        this.zhCn += content;
    }

    public void appendZhTw(String content) {
        this.zhTw += content;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setZhCn(String zhCn) {
        this.zhCn = zhCn;
    }

    public void setZhTw(String zhTw) {
        this.zhTw = zhTw;
    }
}

/*
 * Holds the signed-in user's uid, nickname and avatar, plus the token lifetime and time, all as
 * text.
 */
package com.jd.smartcloudmobilesdk.shopping.bean;

public class AuthResultRecv extends BaseRecv {

    /**
     * Kept as the answer's text, e.g. "86400", unlike the absolute long in AuthQrcodeRecv. The
     * access token itself is not kept here; the parser stores it in AppManager.
     */
    private String expiresIn;
    private String time;
    private String uid;
    private String userNick;
    private String avatar;

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}

/*
 * Serializable value holder for a user authentication QR code string and its expiry value, set and
 * read through plain accessors.
 */
package com.jd.smartcloudmobilesdk.shopping.bean;

import java.io.Serializable;

public class AuthResultSend implements Serializable{

    private String userQrcode;
    private long expiresIn;
    /**
     * 用户的认证二维码
     * @return String
     */
    public String getUserQrcode() {
        return userQrcode;
    }

    public void setUserQrcode(String userQrcode) {
        this.userQrcode = userQrcode;
    }

    /**
     * 过期时间
     * @return long
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    @Override
    public String toString() {
        // Both fields are wrapped in single quotes, so an expiry of 300 prints as expiresIn='300'.
        return "AuthResultSend{" +
                "userQrcode='" + userQrcode + '\'' +
                ", expiresIn='" + expiresIn + '\'' +
                '}';
    }
}

/*
 * Holds a sign-in QR code and its expiry. The expiry is an absolute epoch-millisecond deadline,
 * not a duration: an answer of "300" is stored as roughly now + 300000.
 */
package com.jd.smartcloudmobilesdk.shopping.bean;

public class AuthQrcodeRecv extends BaseRecv {

    private String authCode;
    private long expiresIn;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }
}

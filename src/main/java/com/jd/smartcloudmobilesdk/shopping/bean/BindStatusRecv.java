/*
 * Adds the binding flag to BaseRecv; an answer with is_bind 1 gives 1.
 */
package com.jd.smartcloudmobilesdk.shopping.bean;

public class BindStatusRecv extends BaseRecv {

    private int isBind;

    public int getIsBind() {
        return isBind;
    }

    public void setIsBind(int isBind) {
        this.isBind = isBind;
    }
}

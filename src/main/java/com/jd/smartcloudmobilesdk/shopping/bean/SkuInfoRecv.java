/*
 * Holds a product's name, price and image from a SKU lookup. The price stays text, e.g. "1999", so
 * nothing is parsed or rounded.
 */
package com.jd.smartcloudmobilesdk.shopping.bean;

public class SkuInfoRecv extends BaseRecv {

    private String skuImg;
    private String skuPrice;
    private String skuName;

    public String getSkuImg() {
        return skuImg;
    }

    public void setSkuImg(String skuImg) {
        this.skuImg = skuImg;
    }

    public String getSkuPrice() {
        return skuPrice;
    }

    public void setSkuPrice(String skuPrice) {
        this.skuPrice = skuPrice;
    }

    public String getSkuName() {
        return skuName;
    }

    public void setSkuName(String skuName) {
        this.skuName = skuName;
    }
}

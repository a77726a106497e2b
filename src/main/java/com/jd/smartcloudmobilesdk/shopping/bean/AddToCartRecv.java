/*
 * Add-to-cart answer: only BaseRecv's code and error message matter, so it adds no fields.
 */
package com.jd.smartcloudmobilesdk.shopping.bean;

public class AddToCartRecv extends BaseRecv {
}

/*
 * Carries the access key, server time and feed id of an activate-and-bind answer on top of
 * BaseRecv's code and message. SdkTest fills them from the answer's access_key, server_time and
 * feed_id.
 */
package com.jd.smartcloudmobilesdk.shopping.bean;

public class ActivateAndBindDeviceRecv extends BaseRecv {

    private String accessKey;
    private String serverTime;
    private String feedId;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }
}

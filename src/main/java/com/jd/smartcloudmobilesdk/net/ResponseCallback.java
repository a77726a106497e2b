/*
 * Callback base for HttpApi requests: onStart and onFinish are optional no-op hooks, while
 * subclasses must handle success and failure.
 */
package com.jd.smartcloudmobilesdk.net;

public abstract class ResponseCallback {

    public void onStart() {
    }

    public void onFinish() {
    }

    public abstract void onSuccess(String responseInfo);

    public abstract void onFailure(String responseInfo);
}

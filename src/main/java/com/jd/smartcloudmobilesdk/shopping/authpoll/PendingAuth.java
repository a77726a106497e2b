/*
 * Holds one pending poll: the request sent each tick, the handler told of its outcome, and a
 * finished flag.
 */
package com.jd.smartcloudmobilesdk.shopping.authpoll;

import com.jd.smartcloudmobilesdk.shopping.bean.AuthResultSend;
import com.jd.smartcloudmobilesdk.shopping.listener.NetDataHandler;

/**
 * 待轮询授权对象信息
 */
public final class PendingAuth {

    public AuthResultSend request;
    public NetDataHandler callback;
    boolean finished;
}

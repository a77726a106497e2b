/*
 * Polls the auth-result endpoint for every registered PendingAuth until each one is resolved.
 * register adds an entry and, if no executor is running, starts a single-thread scheduler that
 * runs PollTask immediately and then every 5 seconds. Each run skips finished entries and ends any
 * whose request deadline has passed with a locally built result. Every other entry gets one
 * asynchronous getresult request, whose reply is parsed by AuthResponseParser.parseAuthResult. The
 * finished flag is shared between the scheduler thread and the response callbacks, and
 * stopWhenDone shuts the scheduler down and clears the list only once every entry is finished.
 */
package com.jd.smartcloudmobilesdk.shopping.authpoll;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.shopping.api.ApiRequester;
import com.jd.smartcloudmobilesdk.shopping.bean.AuthResultRecv;

import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轮询机制
 */
public final class AuthResultPoller {

    /**
     * register treats null as meaning no polling cycle is running and starts one.
     */
    public ScheduledExecutorService executor = null;
    public static AuthResultPoller instance;
    public CopyOnWriteArrayList<PendingAuth> pendingList = null;
    public PollTask pollTask;
    boolean stopped = false;

    /**
     * Returns the single shared poller, creating it on the first call.
     */
    public static AuthResultPoller getInstance() {
        if (instance == null) {
            instance = new AuthResultPoller();
        }
        return instance;
    }

    /**
     * The CopyOnWriteArrayList lets PollTask iterate a snapshot while entries are added. stopped
     * is reset before scheduling so that a poller stopped earlier resumes. An entry added while a
     * cycle is already running is picked up at the next tick.
     */
    public final synchronized void register(PendingAuth pendingAuth) {
        if (pendingList == null) {
            pendingList = new CopyOnWriteArrayList<PendingAuth>();
        }
        pendingList.add(pendingAuth);

        if (executor == null) {
            stopped = false;

            pollTask = new PollTask();
            executor = Executors.newScheduledThreadPool(1);
            executor.scheduleAtFixedRate(pollTask, 0, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Called after an entry finishes. It returns early while any entry is still unfinished, so the
     * scheduler keeps running for the rest.
     */
    public final void stopWhenDone() {
        //init重置轮询后，仍在途的轮询应答到达时列表已为空
        if (pendingList == null) {
            return;
        }
        boolean isAllFinished = true;
        for (PendingAuth p : pendingList) {
            if (!p.finished) {
                isAllFinished = false;
                break;
            }
        }
        if (!isAllFinished) {
            return;
        }
        // Setting stopped makes any tick that starts after this point return at once.
        stopped = true;
        //关闭调度线程池
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        //对polltask立即失效
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        // Clearing drops the finished entries so a later register starts from an empty list; a
        // loop already running keeps its own snapshot.
        pendingList.clear();
    }

    public final class PollTask extends TimerTask {
        private PollTask() {
        }

        @Override
        public final void run() {
            if (stopped) {
                return;
            }
            // Iterates a snapshot of the list, so entries cleared by stopWhenDone partway through
            // are still visited in this run, but are skipped as finished.
            for (final PendingAuth pendingAuth : pendingList) {
                if (pendingAuth.finished) {
                    continue;
                }

                //如果超时了
                if (System.currentTimeMillis() >= pendingAuth.request.getExpiresIn()) {
                    AuthResultRecv rsp = new AuthResultRecv();
                    rsp.setCode("30004");
                    rsp.setErrorMsg("未找到二维码对应信息");
                    pendingAuth.finished = true;
                    pendingAuth.callback.netDataCallback(0, pendingAuth.request, rsp);
                    stopWhenDone();
                } else {
                    JSONObject param = new JSONObject();
                    try {
                        param.put("device_id", AppManager.getInstance().getDeviceId());
                        param.put("user_qrcode", pendingAuth.request.getUserQrcode());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApiRequester.request("https://open-api.example/endpoint", "jingdong.smart.api.auth.getresult", param.toString(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            AuthResultRecv rsp = AuthResponseParser.parseAuthResult(response);
                            // Codes "200" and "0" count as success and end this entry.
                            if (rsp.getCode() != null && (rsp.getCode().equals("200") || rsp.getCode().equals("0"))) {
                                pendingAuth.finished = true;
                                pendingAuth.callback.netDataCallback(0, pendingAuth.request, rsp);
                                stopWhenDone();
                            } else {
                                // A null or non-numeric code leaves code at 0, which no case
                                // matches, so the entry stays pending and is retried on the next
                                // tick.
                                int code = 0;
                                try {
                                    code = Integer.parseInt(rsp.getCode());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // The first group of codes is final and ends the entry. The second
                                // group, like any unlisted code, falls through unchanged, so
                                // polling continues.
                                switch (code) {
                                    case 30003:
                                    case 30004:
                                    case 30005:
                                    case 30006:
                                    case 30007:
                                    case 30010:
                                    case 30011:
                                    case 30013:
                                    case 30014:
                                    case 30015:
                                    case 30016:
                                    case 30017:
                                        pendingAuth.finished = true;
                                        pendingAuth.callback.netDataCallback(0, pendingAuth.request, rsp);
                                        stopWhenDone();
                                        break;
                                    case 30002:
                                    case 30008:
                                    case 30009:
                                    case 30012:
                                        break;
                                }
                            }

                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            // A transport failure ends the entry at once and reports -1 with no
                            // parsed response.
                            pendingAuth.finished = true;
                            pendingAuth.callback.netDataCallback(-1, pendingAuth.request, null);
                        }
                    });
                }
            }
        }
    }
}

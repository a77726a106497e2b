package com.jd.smartcloudmobilesdk.utils;

/**
 * 异步执行任务
 *
 * @param <Params>参数类型
 * @param <Progress> 进度参数类型
 * @param <Result> 结果参数类型
 */
public abstract class AsyncTask<Params, Progress, Result> {
    /**
     * 标识任务状态
     */
    private enum Status {
        /**
         * 任务尚未执行
         */
        PENDING,

        /**
         * 任务正在运行
         */
        RUNNING,

        /**
         * 任务执行完毕
         */
        FINISHED,
    }

}

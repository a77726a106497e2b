/*
 * Serializable common part of the open-API answers: code and errorMsg come either from the result
 * or from an error_response.
 */
package com.jd.smartcloudmobilesdk.shopping.bean;

import java.io.Serializable;

/**
 * 开放接口响应的公共部分：返回码与错误信息
 */
public class BaseRecv implements Serializable {

    /**
     * Text even when the answer's code is a number: 30004 in an error_response becomes "30004".
     */
    private String code;
    private String errorMsg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}

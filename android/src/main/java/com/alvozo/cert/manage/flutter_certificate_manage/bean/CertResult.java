/*
 * A mutable result holder with a success flag set at construction, an optional message and a
 * generic payload; ScapCertificateSource2 fills it and fastjson turns it into JSON through these
 * getters.
 */
package com.alvozo.cert.manage.flutter_certificate_manage.bean;

/**
 * 证书操作结果，以JSON形式回复给Flutter端
 */
public class CertResult<T> {
    private boolean success;
    private String msg;
    private T data;

    public CertResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

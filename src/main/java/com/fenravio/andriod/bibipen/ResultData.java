/*
 * Generic result envelope with a success flag, a string code, a message and a typed payload. The
 * static success and error factories differ only in the flag they set, and each fills just the
 * fields passed to it, leaving the rest null.
 */
package com.fenravio.andriod.bibipen;

import com.alibaba.fastjson2.JSON;

public class ResultData<T> {
    private boolean success;
    private String code;
    private String msg;
    private T data;

    public ResultData() {
    }

    public static <T> ResultData<T> success(String code, String msg) {
        ResultData<T> rs = new ResultData<T>();
        rs.setSuccess(true);
        rs.setCode(code);
        rs.setMsg(msg);
        return rs;
    }

    /**
     * Payload-only form: code and msg stay null.
     */
    public static <T> ResultData<T> success(T data) {
        ResultData<T> rs = new ResultData<T>();
        rs.setSuccess(true);
        rs.setData(data);
        return rs;
    }

    public static <T> ResultData<T> success(String code, String message, T data) {
        ResultData<T> rs = new ResultData<T>();
        rs.setSuccess(true);
        rs.setCode(code);
        rs.setMsg(message);
        rs.setData(data);
        return rs;
    }

    public static <T> ResultData<T> error(String code, String msg) {
        ResultData<T> rs = new ResultData<T>();
        rs.setSuccess(false);
        rs.setCode(code);
        rs.setMsg(msg);
        return rs;
    }

    /**
     * Payload-only failure: code and msg stay null, so only isSuccess tells it apart from
     * success(data).
     */
    public static <T> ResultData<T> error(T data) {
        ResultData<T> rs = new ResultData<T>();
        rs.setSuccess(false);
        rs.setData(data);
        return rs;
    }

    public static <T> ResultData<T> error(String code, String message, T data) {
        ResultData<T> rs = new ResultData<T>();
        rs.setSuccess(false);
        rs.setCode(code);
        rs.setMsg(message);
        rs.setData(data);
        return rs;
    }

    /**
     * fastjson2 builds the JSON from the public getters, and by default leaves out null fields
     * such as an unset code or data.
     */
    public String toString() {
        return JSON.toJSONString(this);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

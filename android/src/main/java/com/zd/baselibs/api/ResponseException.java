/*
 * An unchecked exception with just a message constructor that delegates to RuntimeException.
 */
package com.zd.baselibs.api;

/**
 * 接口响应异常
 */
public class ResponseException extends RuntimeException {

    public ResponseException(String message) {
        super(message);
    }
}

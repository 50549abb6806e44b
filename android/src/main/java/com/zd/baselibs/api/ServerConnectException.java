/*
 * An unchecked exception that only forwards a message to RuntimeException's constructor.
 */
package com.zd.baselibs.api;

/**
 * 服务器连接异常
 */
public class ServerConnectException extends RuntimeException {

    public ServerConnectException(String message) {
        super(message);
    }
}

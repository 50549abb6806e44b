/*
 * An unchecked exception whose only member passes a message to RuntimeException.
 */
package com.zd.baselibs.api;

/**
 * 网络连接异常
 */
public class NetworkConnectException extends RuntimeException {

    public NetworkConnectException(String message) {
        super(message);
    }
}

package me.jessyan.rxerrorhandler.handler.listener;

import android.content.Context;

/**
 * Stand-in for rxerrorhandler's listener: told of each error with the handler's context.
 */
public interface ResponseErrorListener {
    void handleResponseError(Context context, Throwable t);
}

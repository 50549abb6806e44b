/*
 * Builds RxErrorHandler instances bound to the application context from Utils.getApp(), with a
 * listener that turns each error into a short toast. One variant also ends a view's loading state
 * before showing the toast. A server connection failure shows a fixed text, and every other error
 * shows the exception's own message.
 */
package com.zd.baselibs.utils.rx;

import android.content.Context;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.zd.baselibs.BaseView;
import com.zd.baselibs.api.NetworkConnectException;
import com.zd.baselibs.api.ResponseException;
import com.zd.baselibs.api.ServerConnectException;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;
import me.jessyan.rxerrorhandler.handler.listener.ResponseErrorListener;

public final class RxErrorHandleUtil {

    /**
     * Each call builds a new handler, and its listener keeps the given view for as long as the
     * handler is in use.
     */
    public static RxErrorHandler getViewErrorHandler(final BaseView view) {
        return RxErrorHandler.builder()
                .with(Utils.getApp())
                .responseErrorListener(new ResponseErrorListener() {
                    @Override
                    public void handleResponseError(Context context, Throwable e) {
                        // This runs before any type check, so loading is ended for every kind of
                        // error.
                        view.cancelLoading();
                        // The checks run in order, so an error matching an earlier branch never
                        // reaches a later one.
                        if (e instanceof NetworkConnectException) {
                            ToastUtils.showShort(e.getMessage());
                        } else if (e instanceof ServerConnectException) {
                            ToastUtils.showShort("连接服务器失败");
                        } else if (e instanceof ResponseException) {
                            ToastUtils.showShort(e.getMessage());
                        } else {
                            ToastUtils.showShort(e.getMessage());
                        }
                    }
                })
                .build();
    }


    /**
     * This variant touches no view. NetworkConnectException has no branch of its own here, so it
     * falls to the final else and shows its message.
     */
    public static RxErrorHandler getErrorHandler() {
        return RxErrorHandler.builder()
                .with(Utils.getApp())
                .responseErrorListener(new ResponseErrorListener() {
                    @Override
                    public void handleResponseError(Context context, Throwable e) {
                        if (e instanceof ServerConnectException) {
                            ToastUtils.showShort("连接服务器失败");
                        } else if (e instanceof ResponseException) {
                            ToastUtils.showShort(e.getMessage());
                        } else {
                            ToastUtils.showShort(e.getMessage());
                        }
                    }
                })
                .build();
    }
}

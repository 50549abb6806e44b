package com.zd.baselibs;

/**
 * 页面基础接口
 */
public interface BaseView {

    /**
     * 结束加载状态
     */
    void cancelLoading();
}

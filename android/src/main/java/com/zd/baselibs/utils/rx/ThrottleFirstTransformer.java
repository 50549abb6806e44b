/*
 * Used with compose(), this passes the first item of each skipSeconds window and drops the rest,
 * timing windows on the main-thread scheduler. For example, with 1 second, items at 0, 0.4 and 1.2
 * seconds let through 0 and 1.2.
 */
package com.zd.baselibs.utils.rx;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

/**
 * Lets only the first emission of each time window through.
 *
 * @param <T>
 */
public class ThrottleFirstTransformer<T> implements ObservableTransformer<T, T> {
    /**
     * Window length in seconds. It stays 1 unless the second constructor sets it.
     */
    private int skipSeconds = 1;

    public ThrottleFirstTransformer() {
    }

    public ThrottleFirstTransformer(int skipSeconds) {
        this.skipSeconds = skipSeconds;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {

        return upstream.throttleFirst(skipSeconds, TimeUnit.SECONDS, AndroidSchedulers.mainThread());
    }
}

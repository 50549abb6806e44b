package com.huawei.hms.scankit.p;

import android.os.Handler;

/**
 * Stand-in for HMS ScanKit's camera owner: La reads its handler b, null while nothing listens.
 */
public class Ka {
    public Handler b;
}

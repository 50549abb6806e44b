package com.huawei.hms.scankit.p;

/**
 * Stand-in for HMS ScanKit's camera class: only its frame callback d, to which La hands each
 * preview frame.
 */
public class Aa {

    public interface d {
        void a(byte[] data);
    }
}

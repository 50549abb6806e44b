/*
 * Camera preview callback that hands each frame's bytes to callback.a. When the owner's handler b
 * is set, a message goes to that handler before the call and another after it. With no handler,
 * the frame is passed on directly.
 */
package com.huawei.hms.scankit.p;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.zd.baselibs.R;

public final class La implements Camera.PreviewCallback {

    private Aa.d callback;

    private Ka owner;

    public La(Ka owner, Aa.d callback) {
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // b is read on every frame, so setting or clearing it takes effect from the next frame.
        Handler handler = this.owner.b;
        if (handler == null) {
            this.callback.a(data);
        } else {
            // Notify the handler before and after the frame is passed on
            Message message = Message.obtain(handler, R.interpolator.btn_radio_to_on_mtrl_animation_interpolator_0, "MLKitCamera");
            message.sendToTarget();
            this.callback.a(data);
            message = Message.obtain(handler, R.interpolator.fast_out_slow_in);
            message.sendToTarget();
        }
    }
}

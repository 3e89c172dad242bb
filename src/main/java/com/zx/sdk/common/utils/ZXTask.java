package com.zx.sdk.common.utils;

import com.zx.a.I8b7.e4;
import com.zx.a.I8b7.o2_2;
import com.zx.a.I8b7.r3;
import com.zx.module.base.Listener;

public class ZXTask implements Runnable {
    private Runnable r;

    private ErrorCallback errorCallback;

    public ZXTask(Runnable runnable, ErrorCallback errorCallback) {
        r = runnable;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        // Throwable is caught, so errors as well as exceptions from the task stop here and never
        // reach the executing thread.
        try {
            if (r != null) {
                r.run();
            }
        } catch (Throwable e) {
            if (errorCallback != null) {
                // The cast assumes the callback is an e4; any other ErrorCallback causes a
                // ClassCastException here.
                Listener listener = ((e4) errorCallback).a.c;
                if (listener != null) {
                    // The failure is reported only when a listener is present; otherwise it is
                    // discarded.
                    listener.onMessage("MESSAGE_ON_ZXID_RECEIVED", o2_2.a(10008, e.getMessage()));
                    r3.a(e, new StringBuilder().append("ZXCore start failed: "));
                }
            }
        }
    }

    public interface ErrorCallback {
    }
}

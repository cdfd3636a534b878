/*
 * Shared Handler, created lazily by getInstance, that passes each message it gets to one
 * replaceable listener and drops messages while none is set. The no-argument Handler constructor
 * binds to the calling thread's Looper, so the first getInstance call fixes which thread runs the
 * messages.
 */
package com.sytetec.nuzad.dispatcher;

import android.os.Handler;
import android.os.Message;

public class Dispatcher extends Handler {

    private static Dispatcher sInstance;

    private DispatcherEventListener mListener = null;

    public static Dispatcher getInstance() {
        if (sInstance == null) {
            sInstance = new Dispatcher();
        }

        return sInstance;
    }

    private Dispatcher() {
    }

    @Override
    public void handleMessage(Message msg) {
        if (mListener != null) {
            mListener.handleMessage(msg);
        }
    }

    /**
     * Replaces any earlier listener; null stops delivery.
     */
    public void setListener(DispatcherEventListener listener) {
        mListener = listener;
    }
}

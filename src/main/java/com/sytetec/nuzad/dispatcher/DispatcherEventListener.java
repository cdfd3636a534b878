/*
 * Receives the messages that the Dispatcher handler passes on.
 */
package com.sytetec.nuzad.dispatcher;

import android.os.Message;

public interface DispatcherEventListener {
    public void handleMessage(Message msg);
}

/*
 * Callback a screen registers to receive dispatched UI event messages.
 */
package com.sytetec.nuzad.ui;

import android.os.Message;

public interface UIEventListener {

	public void handleUIEvent(Message msg);
}

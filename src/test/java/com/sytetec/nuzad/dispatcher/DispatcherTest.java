/*
 * Registers two listeners on the app controller, sends empty messages through the Dispatcher
 * singleton, and drains the main looper after each send so the handlers run before the next step.
 * The expected list shows three rules: a listener added twice for one id is called once, removing
 * it stops later delivery, and a listener under another id never sees the message.
 */
package com.sytetec.nuzad.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.ui.UIEventListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A UI event sent through the app's dispatcher reaches the listeners registered for its id, once each, and no others. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    @Test
    public void aUiEventReachesOnlyTheListenersOfItsId() {
        Controller controller = ((MobileApplication) RuntimeEnvironment.getApplication()).getController();
        final List<String> got = new ArrayList<>();
        UIEventListener retry = new UIEventListener() {
            @Override
            public void handleUIEvent(Message msg) {
                got.add("retry" + msg.what);
            }
        };
        UIEventListener close = new UIEventListener() {
            @Override
            public void handleUIEvent(Message msg) {
                got.add("close" + msg.what);
            }
        };
        // Adding the same listener twice under id 3 checks duplicates: the single expected entry
        // means the second add does not bring a second call.
        controller.addUIEventListener(3, retry);
        controller.addUIEventListener(3, retry);
        controller.addUIEventListener(1, close);

        Dispatcher.getInstance().sendEmptyMessage(3);
        // Idling runs the queued message now; without it the message could still be pending when
        // the listener is removed below.
        shadowOf(Looper.getMainLooper()).idle();
        controller.removeUIEventListener(3, retry);
        // This send comes after the removal, so it must add nothing to the list.
        Dispatcher.getInstance().sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();

        // One entry in all: one call from the first send, none from the second, none for the
        // listener under id 1.
        assertEquals(1, got.size());
        assertEquals("retry3", got.get(0));
    }
}

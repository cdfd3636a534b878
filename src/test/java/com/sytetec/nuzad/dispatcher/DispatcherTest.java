package com.sytetec.nuzad.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DispatcherTest {

    @Test
    public void deliversToTheListenerSetAndDropsWhileNoneIsSet() {
        final List<Integer> got = new ArrayList<>();
        Dispatcher dispatcher = Dispatcher.getInstance();
        dispatcher.setListener(null);
        dispatcher.sendMessage(Message.obtain(dispatcher, 1));
        shadowOf(Looper.getMainLooper()).idle();
        dispatcher.setListener(new DispatcherEventListener() {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        });
        dispatcher.sendMessage(Message.obtain(dispatcher, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(2, (int) got.get(0));
    }
}

/*
 * Opening the detail screen on a plain message records it in history, posts one read event and
 * marks it read in the local cache. Paging to an app offer that is not installed records nothing
 * and posts no event.
 */
package com.dalsaria.flames.ui;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.dalsaria.flames.provider.bll.application.configuration.message.MessageReadEvent;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageInteractorImpl;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.support.rxbus.RxBus2;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

/** A shown message is saved as read and the read event is posted; an app offer only once installed. */
public class FlamesUiReadTest extends FlamesUiHarness {

    @Test
    public void shownMessageIsSavedAsRead() throws Exception {
        List<MessageData> list = loadMessages();
        TestObserver<MessageReadEvent> reads = RxBus2.get().register(MessageReadEvent.class)
                .subscribeOn(Schedulers.trampoline()).test();

        // Index 2 is message 3001, which is saved as soon as the screen opens.
        MessageDetailActivity detail = openDetail(list, 2);
        assertEquals(Arrays.asList("3001"), history());
        reads.assertValueCount(1);
        assertEquals("3001", reads.values().get(0).getOpenid());

        // the app offer (not installed) is shown but not saved
        key(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("3003", ((MessageData) field(detail, "sMessageData")).getOpenid());
        assertEquals(Arrays.asList("3001"), history());
        // Still one read event: showing the offer added none.
        reads.assertValueCount(1);

        // The local list keeps server order, so 3001 stays at index 2, now with the read flag set.
        List<MessageData> local = new MessageInteractorImpl().requestLocalMessageList().blockingFirst().getMessageList();
        assertEquals("3001", local.get(2).getOpenid());
        assertEquals("read_yes", local.get(2).getIsRead());
    }
}

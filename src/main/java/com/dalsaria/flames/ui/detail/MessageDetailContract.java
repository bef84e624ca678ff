/*
 * Callbacks of the message detail screen, called by MessageDetailPresenter and by the arrow and
 * item views on click.
 */
package com.dalsaria.flames.ui.detail;

import android.content.Context;
import android.view.View;

import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

public interface MessageDetailContract {

    interface IMessageDetailViewer {

        Context context();

        void onRequestLocalMessageData(ALLMessagePageData allMessagePageData);

        /**
         * isSave is true once the history write emits and false when it fails.
         */
        void onSaveMessageHistory(MessageData messageData, boolean isSave);

        void onLastClick(View view);

        void onNextClick(View view);

        void onDownloadClick();

        void onDetailClick();
    }
}

package com.dalsaria.flames.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.dalsaria.blankdoor.downloader.entry.DownloadStatus2;
import com.dalsaria.flames.phrike.db.DBController;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

/** Job 6: the action button pauses a running download of the offered app and resumes it. */
public class FlamesUiPauseJobTest extends FlamesUiHarness {

    @Test
    public void buttonPausesAndResumesDownload() throws Exception {
        List<MessageData> list = loadMessages();
        MessageDetailActivity detail = openDetail(list, 0);
        final TextView button = field(field(detail, "messageDetailItemView"), "actionButton");
        server.server().setSlow("fitness.apk", 200);

        button.performClick();
        waitForLabel(button, "%");
        button.performClick();
        waitForLabel(button, "继续");
        assertEquals(DownloadStatus2.paused, DBController.getInstance().queryById("3003").status);

        button.performClick();
        waitForLabel(button, "%");
        waitFor("download running again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DBController.getInstance().queryById("3003").status == DownloadStatus2.downloading
                        && server.server().gets("fitness.apk") == 2;
            }
        });
        // it goes on from where it stopped
        assertFalse(server.server().ranges("fitness.apk").isEmpty());
    }

    private static void waitForLabel(final TextView button, final String end) throws Exception {
        waitFor("label ending in " + end, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.getText().toString().endsWith(end);
            }
        });
    }
}

/*
 * Starts the offered app's download from the detail screen with slowed serving, pauses it once
 * bytes are stored, then resumes it. Progress is followed through the button label and the
 * download row. The stub server's request log then shows the resume is a second GET. That GET asks
 * for the rest with a Range header starting at the paused length.
 */
package com.dalsaria.flames.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.flames.phrike.db.DBController;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The action button pauses a running download of the offered app and resumes it. */
public class FlamesUiPauseTest extends FlamesUiHarness {

    @Test
    public void buttonPausesAndResumesDownload() throws Exception {
        List<MessageData> list = loadMessages();
        MessageDetailActivity detail = openDetail(list, 0);
        final TextView button = field(field(detail, "messageDetailItemView"), "actionButton");
        // A slow apk keeps the download running long enough to pause it partway through.
        server.server().setSlow("fitness.apk", 200);

        button.performClick();
        waitForLabel(button, "%");
        waitFor("bytes saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for a nonzero stored length means the later Range check tests a real
                // offset.
                return DBController.getInstance().queryById("3003").currentLength > 0;
            }
        });
        button.performClick();
        waitForLabel(button, "继续");
        DownloadEntry paused = DBController.getInstance().queryById("3003");
        // The row is read once, at pause time; its currentLength is the offset the resume must
        // request.
        assertEquals(DownloadStatus.paused, paused.status);

        button.performClick();
        waitForLabel(button, "%");
        waitFor("download running again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two GETs in total: the first download and the resume.
                return DBController.getInstance().queryById("3003").status == DownloadStatus.downloading
                        && server.server().gets("fitness.apk") == 2;
            }
        });
        // it goes on from where it stopped
        assertEquals(Collections.singletonList("bytes=" + paused.currentLength + "-"),
                server.server().ranges("fitness.apk"));
    }

    /**
     * Polls until the label ends with the given text, for example % while a download runs.
     */
    private static void waitForLabel(final TextView button, final String end) throws Exception {
        waitFor("label ending in " + end, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.getText().toString().endsWith(end);
            }
        });
    }
}

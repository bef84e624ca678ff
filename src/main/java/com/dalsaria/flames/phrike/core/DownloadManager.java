/*
 * Process-wide manager for message app downloads, built on DownloadConfig. add, pause, resume and
 * delete act on the downloader by entry id, save the entry through DBController and post a
 * matching event. One EntryObserver, registered at construction, writes every downloader update
 * for DownloadEntry objects to the database and decides which updates become events.
 * ProviderApplication.init must have run before the first getInstance, because the application is
 * taken from there.
 */
package com.dalsaria.flames.phrike.core;

import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.blankdoor.downloader.observer.EntryObserver;
import com.dalsaria.flames.phrike.db.DBController;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.bll.application.ProviderApplication;
import com.dalsaria.flames.provider.bll.application.configuration.phrike.PhrikeApkDownloadEvent;
import com.dalsaria.flames.provider.support.rxbus.RxBus2;

/**
 * Message app downloads on the blankdoor downloader. Every change is saved through DBController
 * and posted on RxBus2 as a PhrikeApkDownloadEvent; progress at most once per TickTack period,
 * the end once, when the saved entry turns completed.
 */
public class DownloadManager {

    private static DownloadManager instance;

    private DownloadConfig config;

    private DownloadManager() {
        config = DownloadConfig.getInstance(ProviderApplication.getInstance().getApplication());
        config.addListener(new EntryObserver() {
            @Override
            public void onEntryUpdated(DownloadEntry3 entry) {
                // Updates for other entry types, such as UpdateChecker's plain DownloadEntry3, are
                // ignored.
                if (!(entry instanceof DownloadEntry)) {
                    return;
                }
                DownloadEntry e = (DownloadEntry) entry;
                // The saved row is read before the new state is written, so it still holds the
                // previous status.
                DownloadEntry saved = DBController.getInstance().queryById(e.id);
                DBController.getInstance().newOrUpdate(e);
                if (e.status == DownloadStatus.completed) {
                    // Completion is posted only on the change of state. A completed update over a
                    // saved downloading row posts once; a repeated completed update finds
                    // completed already saved and posts nothing.
                    if (saved == null || saved.status != DownloadStatus.completed) {
                        post("event_type_complete", e);
                    }
                } else if (e.status != DownloadStatus.downloading || TickTack.getInstance().needToNotify()) {
                    post("event_type_update", e);
                }
            }
        });
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public DownloadEntry queryDownloadEntry(String id) {
        return DBController.getInstance().queryById(id);
    }

    public void add(DownloadEntry entry) {
        // The status is set to start and saved before config.add, so when event_type_start is
        // posted the row is already in the database.
        entry.status = DownloadStatus.start;
        DBController.getInstance().newOrUpdate(entry);
        post("event_type_start", entry);
        config.add(entry);
    }

    /**
     * pause and resume save and post the entry as the caller passed it; any status the downloader
     * sets then reaches the database through the observer.
     */
    public void pause(DownloadEntry entry) {
        config.pause(entry.id);
        DBController.getInstance().newOrUpdate(entry);
        post("event_type_update", entry);
    }

    public void resume(DownloadEntry entry) {
        config.resume(entry.id);
        DBController.getInstance().newOrUpdate(entry);
        post("event_type_update", entry);
    }

    /**
     * stopTask cancels the task, removes it from the registry and deletes its file, and then the
     * row is removed; no event is posted.
     */
    public void delete(DownloadEntry entry) {
        config.stopTask(true, entry.url, entry.id);
        DBController.getInstance().delete(entry);
    }

    private void post(String type, DownloadEntry entry) {
        RxBus2.get().post(new PhrikeApkDownloadEvent(type, entry));
    }
}

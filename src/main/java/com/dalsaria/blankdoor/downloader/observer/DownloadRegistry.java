/*
 * Process-wide registry of download entries keyed by id and kept in insertion order. It notifies
 * java.util.Observable observers whenever an entry is added or replaced, and it keeps the context
 * from the first getInstance call.
 */
package com.dalsaria.blankdoor.downloader.observer;

import android.content.Context;

import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class DownloadRegistry extends Observable {
    private final Context context;
    private static DownloadRegistry instance;
    private LinkedHashMap<String, DownloadEntry3> entries;

    public static synchronized DownloadRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadRegistry(context);
        }
        return instance;
    }

    private DownloadRegistry(Context context) {
        this.context = context;
        entries = new LinkedHashMap<>();
    }

    /**
     * put replaces any entry with the same id; observers receive the entry itself as the update
     * argument, and null is ignored.
     */
    public void addEntry(DownloadEntry3 entry) {
        if (entry != null) {
            entries.put(entry.id, entry);
            setChanged();
            notifyObservers(entry);
        }
    }

    /**
     * Removal does not notify observers.
     */
    public void removeEntry(DownloadEntry3 entry) {
        entries.remove(entry.id);
    }

    /**
     * Returns null, not an empty list, when no entry is paused, so callers must check.
     */
    public ArrayList<DownloadEntry3> getPausedEntries() {
        ArrayList<DownloadEntry3> downloadEntries = null;
        Set<Map.Entry<String, DownloadEntry3>> entries = this.entries.entrySet();
        for (Map.Entry<String, DownloadEntry3> entry : entries) {
            if (entry.getValue().status == DownloadStatus.paused) {
                if (downloadEntries == null) {
                    downloadEntries = new ArrayList<>();
                }
                downloadEntries.add(entry.getValue());
            }
        }
        return downloadEntries;
    }

    public DownloadEntry3 getEntry(String entryId) {
        return entries.get(entryId);
    }

    public boolean containsEntry(String id) {
        return entries.containsKey(id);
    }

    public void removeEntryById(String id) {
        entries.remove(id);
    }

}

package com.dalsaria.flames.provider.dal.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per message seen, keyed by the message's openid.
 */
@DatabaseTable
public class MessageHistory {

    @DatabaseField(id = true)
    public String id;

    public MessageHistory() {
    }

    public MessageHistory(String openid) {
        this.id = openid;
    }

    public String getId() {
        return id;
    }
}

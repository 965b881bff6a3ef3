package com.norvevex.downloader.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One search of SearchActivity; the id is the search text.
 */
@DatabaseTable(tableName = "SearchHistoryEntry")
public class SearchHistoryEntry {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String str;

    public SearchHistoryEntry() {
    }

    public SearchHistoryEntry(String id, String str) {
        this.id = id;
        this.str = str;
    }
}

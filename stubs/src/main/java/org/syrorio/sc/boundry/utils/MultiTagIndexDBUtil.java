package org.syrorio.sc.boundry.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the contract engine's tagged log over RocksDB: values are appended in order under
 * their tag and under all tags (the null tag), and read back by position.
 */
public class MultiTagIndexDBUtil {
    private final RocksDBUtil db;
    private final String table;

    private MultiTagIndexDBUtil(String path, String table) {
        this.db = RocksDBUtil.loadDB(path, false);
        this.table = table;
    }

    public static MultiTagIndexDBUtil loadDB(String path, String table) {
        return new MultiTagIndexDBUtil(path, table);
    }

    public synchronized void put(String tag, String value) {
        append(tag, value);
        append(null, value);
    }

    private void append(String tag, String value) {
        long size = getSize(tag);
        db.put(key(tag, size), value);
        db.put(key(tag, -1), String.valueOf(size + 1));
    }

    /** Key of the position-th value of a tag; position -1 keys the tag's size. */
    private String key(String tag, long position) {
        return table + "/" + (tag == null ? "" : tag) + "/" + (position < 0 ? "size" : String.format("%019d", position));
    }

    public long getSize(String tag) {
        String size = db.get(key(tag, -1));
        return size == null ? 0 : Long.parseLong(size);
    }

    /** The values from offset up to end, end excluded. */
    public List<JsonObject> queryByOffset(String tag, long offset, long end) {
        List<JsonObject> result = new ArrayList<>();
        long last = Math.min(end, getSize(tag));
        for (long i = Math.max(0, offset); i < last; i++) {
            result.add(JsonParser.parseString(db.get(key(tag, i))).getAsJsonObject());
        }
        return result;
    }
}

package org.syrorio.sc.boundry.utils;

import java.nio.charset.StandardCharsets;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

/** Stand-in for the contract engine's RocksDB table: UTF-8 string keys and values over org.rocksdb. */
public class RocksDBUtil {
    static {
        RocksDB.loadLibrary();
    }

    private final RocksDB db;

    public RocksDBUtil(String path, boolean readOnly) {
        try (Options options = new Options().setCreateIfMissing(true)) {
            db = readOnly ? RocksDB.openReadOnly(options, path) : RocksDB.open(options, path);
        } catch (RocksDBException e) {
            throw new IllegalStateException("cannot open " + path, e);
        }
    }

    public static RocksDBUtil loadDB(String path, boolean readOnly) {
        return new RocksDBUtil(path, readOnly);
    }

    public String get(String key) {
        try {
            byte[] value = db.get(key.getBytes(StandardCharsets.UTF_8));
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String key, String value) {
        try {
            db.put(key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(String key) {
        try {
            db.delete(key.getBytes(StandardCharsets.UTF_8));
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    public RocksIterator newIterator() {
        return db.newIterator();
    }

    public long estimateKeySize() {
        try {
            return db.getLongProperty("rocksdb.estimate-num-keys");
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }
}

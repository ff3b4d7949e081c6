/*
 * RocksDB-backed stores opened once at class load from fixed relative paths; searchIndexTable
 * holds MetaIndex's key-to-type labels across restarts.
 */
package org.syrorio.datanet.registry;

import org.syrorio.sc.boundry.utils.MultiTagIndexDBUtil;
import org.syrorio.sc.boundry.utils.RocksDBUtil;

public class Storage {
    public static MultiTagIndexDBUtil doEventTable = MultiTagIndexDBUtil.loadDB("./doEvent", "events");
    public static RocksDBUtil metaDoTable = RocksDBUtil.loadDB("./metaDOTable", false);
    public static RocksDBUtil repoTable = RocksDBUtil.loadDB("./repo", false);
    public static RocksDBUtil searchIndexTable = RocksDBUtil.loadDB("./searchIndex", false);
}

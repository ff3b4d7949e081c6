package org.syrorio.datanet.router;

import org.syrorio.sc.boundry.utils.RocksDBUtil;

/**
 * The router's config and tables. The tables are opened once, at class load, on paths relative to
 * the working directory.
 */
public class Global {
    public static Config config;
    public static RocksDBUtil doStorage = RocksDBUtil.loadDB("./doStorage", false);
    public static RocksDBUtil doidIndex = RocksDBUtil.loadDB("./doidIndex", false);
    public static RocksDBUtil repoStorage = RocksDBUtil.loadDB("./repoStorage", false);
    public static RocksDBUtil lRSStorage = RocksDBUtil.loadDB("./lRSStorage", false);
    public static RocksDBUtil indexStorage = RocksDBUtil.loadDB("./indexStorage", false);
    public static RocksDBUtil repoProxy = RocksDBUtil.loadDB("./repoProxy", false);
    public static RocksDBUtil otherURIRouterStorage = RocksDBUtil.loadDB("./otherURIRouterStorage", false);

    public static String getRepo(String repoId) {
        return repoStorage.get(repoId);
    }
}

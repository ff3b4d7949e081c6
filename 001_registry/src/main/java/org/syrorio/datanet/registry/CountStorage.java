/*
 * Opens the RocksDB count table at "./countTable" and seeds searchCount, updateCount and repoCount
 * with "0" when absent, so later Integer.parseInt reads always find a number.
 */
package org.syrorio.datanet.registry;

import org.syrorio.sc.boundry.utils.RocksDBUtil;

public class CountStorage {
    public static RocksDBUtil initCountTable(){
        RocksDBUtil countTable=new RocksDBUtil("./countTable",false);
        if(countTable.get("searchCount")==null){
            countTable.put("searchCount","0");
        }
        if(countTable.get("updateCount")==null){
            countTable.put("updateCount","0");
        }
        if(countTable.get("repoCount")==null){
            countTable.put("repoCount","0");
        }
        return countTable;
    }
}

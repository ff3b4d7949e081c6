/*
 * Starts the IRP router from the JSON file named by the first argument. The config goes into
 * Global.config; if the config has "tables", they are filled before anything else. An
 * IrpServerInfo is then built from the prefix and port, and a request handler joins IrsHandlerImpl
 * for DOID operations with IrpRouterServerHandlerImpl for router operations. Finally the Netty
 * listener is started, and then StatusChecker. listValues dumps one table's values as JSON.
 */
package org.syrorio.datanet.router;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.rocksdb.RocksIterator;
import org.syrorio.datanet.router.irp.IrpHandlerImpl;
import org.syrorio.datanet.router.irp.IrpRouterServerHandlerImpl;
import org.syrorio.datanet.router.irp.IrsHandlerImpl;
import org.syrorio.irp.irpserver.IrpRequestHandlerImpl;
import org.syrorio.irp.irpserver.IrpServerInfo;
import org.syrorio.irp.irpserver.NettyIrpListener;
import org.syrorio.sc.boundry.utils.RocksDBUtil;

/**
 * Starts the IRP router: java org.syrorio.datanet.router.Router router.json. The config's optional
 * "tables" object fills the tables ("repo", "lrs", "index", "repoProxy", "otherURIRouter", "do").
 */
public class Router {
    /**
     * Walks the table in key order with an iterator that try-with-resources closes. Each value is
     * parsed as JSON and put under "data"; the keys are dropped.
     */
    public static JsonObject listValues(RocksDBUtil table) {
        JsonArray data = new JsonArray();
        try (RocksIterator iter = table.newIterator()) {
            for (iter.seekToFirst(); iter.isValid(); iter.next()) {
                data.add(JsonParser.parseString(new String(iter.value(), StandardCharsets.UTF_8)));
            }
        }
        JsonObject ret = new JsonObject();
        ret.add("data", data);
        return ret;
    }

    public static void main(String[] args) throws Exception {
        JsonObject json = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        Global.config = new Config(json);
        // Filling the tables before the listener starts means the first request already sees them.
        if (json.has("tables")) fillTables(json.getAsJsonObject("tables"));
        IrpServerInfo info = new IrpServerInfo(Global.config.getPrefix(), "IRP router",
                Global.config.getRouterBaseInfo().get("port").getAsInt());
        IrpRequestHandlerImpl requestHandler = new IrpRequestHandlerImpl();
        requestHandler.setIrpHandler(new IrpHandlerImpl(new IrsHandlerImpl(info), new IrpRouterServerHandlerImpl(Global.config)));
        new NettyIrpListener(info, requestHandler).start();
        StatusChecker.init();
    }

    private static void fillTables(JsonObject tables) {
        // Only these five names and "do" have a table here; for any other name, byName.get gives
        // null and the put below throws.
        Map<String, RocksDBUtil> byName = Map.of("repo", Global.repoStorage, "lrs", Global.lRSStorage,
                "index", Global.indexStorage, "repoProxy", Global.repoProxy, "otherURIRouter", Global.otherURIRouterStorage);
        for (String name : tables.keySet()) {
            for (Map.Entry<String, JsonElement> entry : tables.getAsJsonObject(name).entrySet()) {
                JsonElement value = entry.getValue();
                if (name.equals("do")) {
                    // A DO already stored under the key is removed first and then put again, both
                    // through IrsHandlerImpl rather than by writing doStorage directly.
                    if (Global.doStorage.get(entry.getKey()) != null) IrsHandlerImpl.removeDO(entry.getKey());
                    IrsHandlerImpl.putDO(entry.getKey(), value.getAsJsonObject());
                } else {
                    // A primitive is stored as its bare string, for example "bdtest/repo1" in
                    // repoProxy; an object or array is stored as its JSON text.
                    byName.get(name).put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        }
    }
}

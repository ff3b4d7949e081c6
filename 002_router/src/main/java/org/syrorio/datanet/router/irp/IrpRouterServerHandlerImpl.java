/*
 * Handles the IRP requests a router receives from child routers and listing clients.
 * verifyChildRouter checks a signature over "name|pubkey", uses the same string as a key in
 * indexStorage to find the prefix assigned to that child, and returns the child's stored record
 * and port. queryIdentifierByOffset returns either this router's own info, plus an audit proxy
 * record when one is stored, or a page of identifiers. Pages come from doStorage keys or from
 * doidIndex values, and doidIndex is rebuilt from doStorage when it is found empty.
 */
package org.syrorio.datanet.router.irp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.datanet.router.Config;
import org.syrorio.datanet.router.Global;
import org.syrorio.doip.auditrepo.AutoAuditDO;
import org.syrorio.irp.irplib.core.IrpForRouterRequest;
import org.syrorio.irp.irplib.core.IrpForRouterResponse;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irpserver.RouterHandler;
import org.syrorio.sc.util.JsonUtil;
import org.rocksdb.RocksIterator;

public class IrpRouterServerHandlerImpl implements RouterHandler {
    private static final Logger LOGGER = LogManager.getLogger(IrpRouterServerHandlerImpl.class);
    /**
     * The constructor overwrites this static field, so it holds the config of the most recently
     * built handler; the methods here read Global.config instead.
     */
    public static Config config;

    public IrpRouterServerHandlerImpl(Config config) {
        IrpRouterServerHandlerImpl.config = config;
    }


    public IrpMessage verifyChildRouter(IrpMessage request) {
        IrpMessage res;
        IrpForRouterRequest req = (IrpForRouterRequest) request;
        LOGGER.info("req.pubkey:" + req.pubkey);
        LOGGER.info("req.name:" + req.name);
        LOGGER.info("req.signInfo:" + req.signInfo);
        LOGGER.info("verify result: " + verifySignInfo(req.pubkey, req.name, req.signInfo));
        if (verifySignInfo(req.pubkey, req.name, req.signInfo)) {
            // A prefix without "/" belongs to a lower router in lRSStorage, and one with "/" to a
            // repository in repoStorage.
            String prefix = Global.indexStorage.get(req.name + "|" + req.pubkey);
            LOGGER.info("req prefix: " + prefix);
            String routerInfo;
            if (prefix == null) {
                routerInfo = null;
            } else if (!prefix.contains("/")) {
                routerInfo = Global.lRSStorage.get(prefix);
            } else {
                routerInfo = Global.repoStorage.get(prefix);
            }
            LOGGER.info("req routerInfo: " + routerInfo);
            if (prefix != null) {
                // If the indexed record is missing, routerInfo is null and getPortInAddress falls
                // back to 2641.
                res = IrpForRouterResponse.newVerifyRouterAuthResponse(prefix, getPortInAddress(routerInfo), routerInfo);
            } else {
                res = IrpResponse.newErrorResponse(800, 2, Global.config.getPrefix() + ": no such " + req.name + " -> " + req.pubkey);
            }
        } else {
            res = IrpResponse.newErrorResponse(800, 2, Global.config.getPrefix() + ": verify the router signInfo failed!");
        }
        return res;
    }

    public IrpMessage queryIdentifierByOffset(IrpMessage request) {
        try {
            Map<String, String> value = ((IrpRequest) request).getDoidValuesByMap();
            // A "routerInfo" argument short-circuits the request, and any paging arguments are
            // ignored.
            if (value.containsKey("routerInfo")) {
                IrpResponse res = new IrpResponse(802, 1);
                res.requestDigestNeeded = false;
                Map<String, String> arg = new HashMap<>();
                arg.put("routerInfo", Global.config.getRootRouterInfo().toString());
                String auditProxy = AutoAuditDO.getAuditProxyDoid(Global.config.getPrefix());
                String auditProxyInfo = Global.repoStorage.get(auditProxy);
                if (auditProxyInfo != null)
                    arg.put("AuditProxy", auditProxyInfo);
                res.doidValues = IrpMessage.fromMap2Byte(arg);
                return res;
            }
            if (!value.containsKey("count")) {
                return IrpResponse.newErrorResponse(802, 2, "missing argument -- count");
            }
            if (!value.containsKey("offset")) {
                return IrpResponse.newErrorResponse(802, 2, "missing argument -- offset");
            }
            // Non-numeric offset or count makes valueOf throw, and the outer catch turns that into
            // an 802 error.
            int offset = Integer.valueOf(value.get("offset"));
            int count = Integer.valueOf(value.get("count"));
            if (offset < 0) {
                return IrpResponse.newErrorResponse(802, 2, "offset >=0");
            }
            // Only the upper bound is checked, so a count of zero or below passes and returns an
            // empty page with the full total.
            if (count >= 128) {
                return IrpResponse.newErrorResponse(802, 2, "count <128");
            }
            Map<String, String> arg;
            if (value.containsKey("queryByCreateTime")
                    && value.get("queryByCreateTime").equalsIgnoreCase("true")) {
                arg = queryIdentifierByOffsetByTimeIndex(offset, count);
            } else {
                arg = queryIdentifierByOffsetByRocksDB(offset, count);
            }
            IrpResponse res = new IrpResponse(802, 1);
            res.requestDigestNeeded = false;
            res.doidValues = IrpMessage.fromMap2Byte(arg);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return IrpResponse.newErrorResponse(802, 2, "Exception: " + e.getMessage());
        }
    }

    /**
     * The whole index is walked so that "total" counts every entry, but only positions offset
     * through offset+count-1 are collected; offset 10 and count 5 return entries 10 to 14. Entries
     * come back as index values, not keys.
     */
    private Map<String, String> queryIdentifierByOffsetByTimeIndex(int offset, int count) {
        RocksIterator iter = Global.doidIndex.newIterator();
        iter.seekToFirst();
        if (!iter.isValid()) {
            // A fresh iterator is opened after the rebuild because a RocksDB iterator reads the
            // data as it was when the iterator was created and would not see the new entries.
            tryReIndex();
            iter.close();
            iter = Global.doidIndex.newIterator();
            iter.seekToFirst();
        }
        int total = 0;
        JsonArray array = new JsonArray();
        Map<String, String> arg = new HashMap<>();
        int pageCount = 0;
        while (iter.isValid()) {
            if (total >= offset && total < offset + count) {
                pageCount++;
                array.add(new String(iter.value(), StandardCharsets.UTF_8));
            }
            total++;
            iter.next();
        }
        iter.close();
        arg.put("total", total + "");
        arg.put("count", pageCount + "");
        arg.put("status", "success");
        arg.put("data", array.toString());
        return arg;
    }

    /**
     * Replays each stored doid and its parsed JSON through IrsHandlerImpl.putDO. An exception
     * stops the replay at that entry, leaving later entries unprocessed, and try-with-resources
     * still closes the iterator.
     */
    private void tryReIndex() {
        try (RocksIterator iter = Global.doStorage.newIterator()) {
            LOGGER.info("tryReIndex, estimate key size:" + Global.doStorage.estimateKeySize());
            iter.seekToFirst();
            while (iter.isValid()) {
                String doid = new String(iter.key(), StandardCharsets.UTF_8);
                JsonObject jo = JsonParser.parseString(new String(iter.value(), StandardCharsets.UTF_8)).getAsJsonObject();
                IrsHandlerImpl.putDO(doid, jo);
                iter.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paging works as in the time-index query, but over doStorage keys, so "data" lists doids in
     * key order.
     */
    private Map<String, String> queryIdentifierByOffsetByRocksDB(int offset, int count) {
        RocksIterator iter = Global.doStorage.newIterator();
        iter.seekToFirst();
        int total = 0;
        JsonArray array = new JsonArray();
        Map<String, String> arg = new HashMap<>();
        int pageCount = 0;
        while (iter.isValid()) {
            if (total >= offset && total < offset + count) {
                pageCount++;
                array.add(new String(iter.key(), StandardCharsets.UTF_8));
            }
            total++;
            iter.next();
        }
        iter.close();
        arg.put("total", total + "");
        arg.put("count", pageCount + "");
        arg.put("status", "success");
        arg.put("data", array.toString());
        return arg;
    }

    private int getPortInAddress(String routerInfo) {
        try {
            JsonObject jo = JsonUtil.parseStringAsJsonObject(routerInfo);
            String address = jo.get("address").getAsString();
            String[] parts = address.split(":");
            return Integer.valueOf(parts[parts.length - 1]);
        } catch (Exception e) {
            e.printStackTrace();
            return 2641;
        }
    }

    public boolean verifySignInfo(String pubkey, String name, String signInfo) {
        // The signed message "name|pubkey" is the same string used as the indexStorage key when
        // looking up the child's prefix.
        return Config.verify(pubkey, name + "|" + pubkey, signInfo);
    }
}

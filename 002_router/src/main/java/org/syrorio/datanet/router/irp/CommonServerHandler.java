/*
 * Resolves identifiers (doids) for this router: it decides whether a doid falls under the router's
 * prefix, answers from local stores when it does, and otherwise names the router to ask next.
 * resolve is the IRP entry point and returns protocol messages; resolveInternal follows the same
 * branches but returns JSON with "result" and "data". A doid whose target contains "/" names an
 * object read from doStorage, with its repository record attached, while one without "/" names a
 * lower router read from lRSStorage. Delegation first searches lRSStorage for a key that prefixes
 * the parent doid. If none matches, it falls back to the upper router when this router's prefix
 * contains "."; otherwise it uses a router registered for the doid's URI scheme.
 */
package org.syrorio.datanet.router.irp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.datanet.router.Config;
import org.syrorio.datanet.router.Global;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.sc.util.JsonUtil;
import org.rocksdb.RocksIterator;

public class CommonServerHandler {
    static Logger LOGGER = LogManager.getLogger(CommonServerHandler.class);


    /**
     * With prefix "86.5", "86.5" and "86.5.1" match (the latter after dropping its last ".1"), as
     * does "86.5/x", whose text before the last "/" is "86.5"; "86.5.1/x" does not match, since
     * its part before "/" is "86.5.1".
     */
    public static boolean isRightRouterServer(String targetDoid) {
        String routerPrefix = Global.config.getPrefix();
        // Without "/", only the prefix itself or a name one dot-segment below it is accepted.
        if (!targetDoid.contains("/")) {
            if (routerPrefix.equals(targetDoid)) return true;
            int last = targetDoid.lastIndexOf(".");
            if (last != -1) targetDoid = targetDoid.substring(0, last);
            if (routerPrefix.equals(targetDoid)) {
                return true;
            }
            return false;
        } else {
            int last = targetDoid.lastIndexOf("/");
            return routerPrefix.equals(targetDoid.substring(0, last));
        }
    }


    /**
     * 获取对应的仓库信息的RepoInfo
     */
    private static JsonObject getRepoInfo(String repoId, String doId) {
        // A proxy entry redirects the repo id one step; the redirected id is not looked up in
        // repoProxy again.
        if (Global.repoProxy.get(repoId) != null) {
            repoId = Global.repoProxy.get(repoId);
        }
        String doInfo = Global.repoStorage.get(repoId);
        LOGGER.info("test:" + doInfo);
        if (doInfo != null) {
            JsonObject jo = JsonUtil.parseStringAsJsonObject(doInfo);
            // Alternative addresses are used only under the "randomByDoidHash" strategy; under any
            // other strategy, or when no choice is made, the stored "address" stays.
            if (jo.has("otherAddrs")) {
                JsonArray array = jo.get("otherAddrs").getAsJsonArray();
                String strategy = Global.config.getStrategy();
                jo.get("address").getAsString();
                String address = null;
                if (strategy.equals("randomByDoidHash")) {
                    address = randomByHashStrategy(array, doId);
                }
                if (address != null)
                    jo.addProperty("address", address);
            }
            return jo;
        }
        // An unknown repository still yields a JSON object, so callers can always embed it as
        // "repoInfo".
        return JsonUtil.parseStringAsJsonObject("{\"name\":\"Invalid DOID\"}");
    }

    /**
     * Each doid is mapped to the same alternative every time. Java's % keeps the dividend's sign,
     * so a negative result is shifted up; hash -7 with 3 entries gives -1, then 2. An empty array
     * makes % throw ArithmeticException.
     */
    private static String randomByHashStrategy(JsonArray array, String doid) {
        int hash = doid.hashCode();
        hash %= array.size();
        if (hash < 0) hash += array.size();
        JsonObject jo = array.get(hash).getAsJsonObject();
        // Returning null here makes getRepoInfo keep the stored address.
        if (jo.has("value")) {
            return jo.get("value").getAsString();
        }
        return null;
    }

    private static String randomByPubkeyStrategy(JsonArray array, String oldAddress) {
        int index = 0;
        int size = array.size();
        for (int i = 0; i < size; i++) {
            JsonObject jo = array.get(i).getAsJsonObject();
            if (jo.has("value") && jo.get("value").getAsString() == oldAddress) {
                if (i < size - 1) index = i + 1;
            }
        }
        JsonObject jo = array.get(index).getAsJsonObject();
        if (jo.has("value")) {
            return jo.get("value").getAsString();
        }
        return null;
    }

    /**
     * The lookup key is the doid as given, with no prefix trimming; a missing or empty record
     * yields {"name":"NotFound"}.
     */
    public static JsonObject getTargetRepoInfo(String doid) {
        String repoInfo = Global.repoStorage.get(doid);
        JsonObject info;
        if (repoInfo != null && repoInfo.length() > 0) {
            info = JsonUtil.parseStringAsJsonObject(repoInfo);
        } else {
            info = JsonUtil.parseStringAsJsonObject("{\"name\":\"NotFound\"}");
        }
        LOGGER.info("Find the lower router, address:" + repoInfo);
        return info;
    }

    /**
     * The result is "ip:port" from the upper-router config; if those getters throw, the router's
     * own base info address and port are returned instead.
     */
    public static String getUpperRouterURL() {
        try {
            String upperAddress = Global.config.getUpperIP() + ":" + Global.config.getUpperPort();
            LOGGER.info("Find the upper router, address:" + upperAddress);
            return upperAddress;
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject jo = Global.config.getRouterBaseInfo();
            return jo.get("address").getAsString() + ":" + jo.get("port").getAsString();
        }
    }

    public static JsonObject getLowerRouterURL(String doidPrefix) {
        // A request for this router's own prefix returns its root router info rather than an
        // lRSStorage record.
        if (doidPrefix.equals(Global.config.getPrefix()))
            return Global.config.getRootRouterInfo();
        String repoInfo = Global.lRSStorage.get(doidPrefix);
        JsonObject info;
        if (repoInfo != null && repoInfo.length() > 0) {
            info = JsonUtil.parseStringAsJsonObject(repoInfo);
        } else {
            info = JsonUtil.parseStringAsJsonObject("{\"name\":\"NotFound\"}");
        }
        return info;
    }

    /**
     * Primitive members keep their plain string value, while objects, arrays and JSON null become
     * JSON text; {"port":2641,"tags":["a"]} gives port "2641" and tags "[\"a\"]".
     */
    public static IrpMessage wrapResolveResponse(String doid, JsonObject target) {

        Map<String, String> value = new HashMap<>();
        for (String key : target.keySet()) {
            if (target.get(key).isJsonPrimitive()) {
                value.put(key, target.get(key).getAsString());
            } else {
                value.put(key, target.get(key).toString());
            }
        }
        return IrpResponse.newIrsResolveResponse(doid, value);
    }

    /**
     * "86.5/a/b" gives "86.5/a", "86.5.1" gives "86.5", and a name with neither separator is
     * returned as is.
     */
    public static String getParentDoid(String doid) {
        if (doid.contains("/")) {
            return doid.substring(0, doid.lastIndexOf("/"));
        } else if (doid.contains(".")) {
            return doid.substring(0, doid.lastIndexOf("."));
        } else return doid;
    }

    /**
     * Examples: null gives ""; "0.NA/86.5/x" gives "86.5/x"; "86.5/a" stays, because "86.5" has no
     * "/"; "86.5/a/b" gives "86.5/a".
     */
    public static String getTargetDoid(String doid) {
        if (doid == null) return "";
        if (doid.startsWith("0.NA/")) return doid.substring("0.NA/".length());
        if (!doid.contains("/")) return doid;
        int last = doid.lastIndexOf("/");
        String pre = doid.substring(0, last);
        if (pre.contains("/")) return pre;
        return doid;
    }

    public static JsonObject resolveInternal(String doid) {
        JsonObject ret = new JsonObject();
        // getTargetDoid tolerates null, so computing this before the null check does not throw.
        String targetDoid = getTargetDoid(doid);
        if (doid == null || doid.length() == 0) {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "{\"msg\":\"invalid doid\"}");
            return ret;
        } else if (targetDoid.contains("/")) {
            if (isRightRouterServer(targetDoid))
            {
                // The object store is keyed by the full doid, not by the trimmed target.
                String doStr = Global.doStorage.get(doid);
                if (doStr != null && doStr.length() != 0) {
                    try {
                        JsonObject jo = JsonParser.parseString(doStr).getAsJsonObject();
                        jo.addProperty("doId", doid);
                        if (jo.has("repoId")) {
                            JsonObject repoInfo = getRepoInfo(jo.get("repoId").getAsString(), doid);
                            jo.addProperty("repoInfo", repoInfo.toString());
                        }
                        ret.addProperty("result", "success");
                        ret.addProperty("data", jo.toString());
                    } catch (Throwable e) {
                        ret.addProperty("result", "failed");
                        JsonObject data = new JsonObject();
                        data.addProperty("msg", "meet exception:" + e.getMessage());
                        ret.addProperty("data", data.toString());
                    }
                    return ret;
                }
                ret.addProperty("result", "failed");
                ret.addProperty("data", "{\"msg\":\"no such do\"}");
                return ret;
            } else {
                ret.addProperty("result", "failed");
                // A delegation is reported as result "failed", with data carrying msgType
                // "delegateRequest" and the next router, so callers must inspect data to tell it
                // from a real failure.
                ret.addProperty("data", delegateResponseInternal(doid, targetDoid).toString());
                return ret;
            }
        } else {
            if (isRightRouterServer(targetDoid)) {
                JsonObject jo = getLowerRouterURL(targetDoid);
                jo.addProperty("doId", doid);
                if (jo.has("repoId")) {
                    JsonObject repoInfo = getRepoInfo(jo.get("repoId").getAsString(), doid);
                    jo.addProperty("repoInfo", repoInfo.toString());
                }
                ret.addProperty("result", "success");
                ret.addProperty("data", jo.toString());
                return ret;
            } else {
                ret.addProperty("result", "failed");
                ret.addProperty("data", delegateResponseInternal(doid, targetDoid).toString());
                return ret;
            }

        }
    }

    public static IrpMessage resolve(String doid) {
        try {
            if (doid.contains(":/") && !doid.contains("://")) doid = doid.replace(":/", "://");
            // The greedy ".*://" strips everything up to the last "://", so the target is computed
            // from the bare identifier.
            String targetDoid = getTargetDoid(doid.replaceAll(".*://", ""));
            if (doid.contains("://")) {
                // A doid with a foreign scheme is delegated at once; for this router's scheme,
                // exactly getScheme().length() characters are removed from the front.
                if (!doid.startsWith(Global.config.getScheme())) return delegateResponse(doid, targetDoid);
                doid = doid.substring(Global.config.getScheme().length());
            }
            if (doid == null || doid.length() == 0) {
                return IrpResponse.newErrorResponse(11, 2, "doid resolution failed:unknown doid type!");
            } else if (targetDoid.contains("/")) {
                if (isRightRouterServer(targetDoid))
                {
                    return resolveLocallyOrDelegateByLB(doid, targetDoid);
                } else {
                    return delegateResponse(doid, targetDoid);
                }
            } else {
                if (isRightRouterServer(targetDoid)) {
                    return wrapResolveResponse(doid, getLowerRouterURL(targetDoid));
                } else {
                    return delegateResponse(doid, targetDoid);
                }
            }
        } catch (Exception e) {
            // The exception is printed and rethrown unchanged, so callers still see the failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Nodes choose the same owner only if each holds the cluster list in the same order; hash 10
     * over 3 nodes gives node 1, hash -10 gives -1, then 2. An empty list makes % throw.
     */
    public static Config.NodeInfo naiveHash(List<Config.NodeInfo> cluster, String doid) {
        int pos = doid.hashCode() % cluster.size();
        if (pos < 0) pos += cluster.size();
        return cluster.get(pos);
    }

    private static IrpMessage resolveLocallyOrDelegateByLB(String doid, String targetDoid) {
        List<Config.NodeInfo> cluster = Global.config.getCluster();
        if (cluster != null) {
            // When a cluster is configured, the node picked by hash owns the doid, and any other
            // node sends the caller there instead of reading its own store.
            Config.NodeInfo target = naiveHash(cluster, doid);
            if (!target.nodeID.equals(Global.config.getCurrentNodeID()))
                return IrpResponse.newDelegateRouterResponse(target.routerURI);
        }
        String doStr = Global.doStorage.get(doid);
        if (doStr == null || doStr.length() == 0) {
            return IrpResponse.newErrorResponse(11, 2, "no such do");
        }
        JsonObject jo;
        try {
            jo = JsonParser.parseString(doStr).getAsJsonObject();
        } catch (Exception e) {
            return IrpResponse.newErrorResponse(11, 2, "parse jo exception");
        }
        jo.addProperty("doId", doid);
        if (jo.has("repoId")) {
            JsonObject repoInfo = getRepoInfo(jo.get("repoId").getAsString(), doid);
            jo.addProperty("repoInfo", repoInfo.toString());
        }
        return wrapResolveResponse(doid, jo);
    }


    /**
     * The first lRSStorage key, in RocksDB's sorted key order, that is a string prefix of the
     * parent wins, and its stored record is returned with msgType added. The iterator is closed on
     * both exit paths because it holds native resources.
     */
    private static JsonObject delegateResponseInternal(String doid, String targetDoid) {
        String parent = getParentDoid(targetDoid);
        RocksIterator iter = Global.lRSStorage.newIterator();
        iter.seekToFirst();
        while (iter.isValid()) {
            String key = new String(iter.key());
            if (parent.startsWith(key)) {
                JsonObject jo = JsonUtil.parseStringAsJsonObject(new String(iter.value()));
                jo.addProperty("msgType", "delegateRequest");
                iter.close();
                return jo;
            }
            iter.next();
        }
        iter.close();
        // A prefix containing "." means this router has an upper router to fall back to; a prefix
        // without one yields the "not found" URL.
        if (Global.config.getPrefix().contains(".")) {
            JsonObject jo = new JsonObject();
            jo.addProperty("url", getUpperRouterURL());
            jo.addProperty("msgType", "delegateRequest");
            return jo;
        } else {
            JsonObject jo = new JsonObject();
            jo.addProperty("url", "not found");
            jo.addProperty("msgType", "delegateRequest");
            return jo;
        }
    }


    /**
     * 按前缀查找负责目标doid的下级路由并委托；
     * 找不到时委托给上级路由或其他URI路由
     */
    public static IrpMessage delegateResponse(String doid, String targetDoid) {
        // Only doids with no scheme, or with this router's scheme, are matched against lower
        // routers; foreign-scheme doids go straight to the fallback.
        String parent = getParentDoid(targetDoid);
        if (!doid.contains("://") || doid.startsWith(Global.config.getScheme())) {
            RocksIterator iter = Global.lRSStorage.newIterator();
            iter.seekToFirst();
            while (iter.isValid()) {
                String key = new String(iter.key());
                if (parent.startsWith(key)) {
                    JsonObject jo = JsonUtil.parseStringAsJsonObject(new String(iter.value()));
                    iter.close();
                    return IrpResponse.newDelegateRouterResponse(jo.get("address").getAsString());
                }
                iter.next();
            }
            iter.close();
        }
        if (Global.config.getPrefix().contains(".")) {
            return IrpResponse.newDelegateRouterResponse(getUpperRouterURL());
        } else {
            // The text before "://" is the registry key; a doid without "://" uses its whole text
            // as the key.
            String[] domainAndID = doid.split("://");
            String routerInfo = Global.otherURIRouterStorage.get(domainAndID[0]);
            if (routerInfo != null) {
                JsonObject jo = JsonParser.parseString(routerInfo).getAsJsonObject();
                return IrpResponse.newDelegateRouterResponse(jo.get("address").getAsString());
            } else {
                // An unresolvable doid is answered as a normal resolve response carrying
                // {"name":"NotFound"}, not as an error.
                JsonObject info = JsonUtil.parseStringAsJsonObject("{\"name\":\"NotFound\"}");
                return wrapResolveResponse(doid, info);
            }
        }
    }
}

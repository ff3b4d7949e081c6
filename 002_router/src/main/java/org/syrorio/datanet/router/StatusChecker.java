/*
 * Periodically probes every lower router and repository recorded in the router's stores and saves
 * whether each one accepted a connection. init schedules a repeating task on a ten-thread pool,
 * and each run of that task queues two jobs: one for lRSStorage and one for repoStorage. Each job
 * reads all stored records, connects to each record's "address", sets its "status" to "online" or
 * "offline", and writes the record back under its "doId".
 */
package org.syrorio.datanet.router;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.audit.writer.LogWriter;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.sc.boundry.JavaScriptEntry;

public class StatusChecker {
    /**
     * One pool runs both the repeating scheduler task and the check jobs it queues, so the checks
     * share these ten threads with the scheduler.
     */
    public static ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(10);

    private static final Logger LOGGER = LogManager.getLogger(StatusChecker.class);

    private static void checkLRS() {
        // listValues must return an object with a "data" array; this read sits outside the
        // per-entry try, so a missing "data" field ends the whole check.
        JsonObject allLRS = Router.listValues(Global.lRSStorage);
        JsonArray array = allLRS.get("data").getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject lrs = array.get(i).getAsJsonObject();
            // The try covers one entry, so a failed connect, close or write ends only that entry's
            // check and the loop moves on.
            try {
                if (lrs.has("address")) {
                    String address = lrs.get("address").getAsString();
                    String curRouter = "tcp://" + address;
                    IrpRouterClientImpl client = new IrpRouterClientImpl(Global.config.getPrefix(), curRouter, new SM2Signer(JavaScriptEntry.getKeyPair()));
                    client.connect();
                    if (client.isConnected()) {
                        LOGGER.info("address " + address + "---> online");
                        lrs.addProperty("status", "online");
                    } else {
                        lrs.addProperty("status", "offline");
                        LOGGER.info("address " + address + "---> offline");
                    }
                    client.close();
                    // The whole record, with its new status, replaces the stored value under
                    // "doId"; a record without "doId" throws here and keeps its old status.
                    Global.lRSStorage.put(lrs.get("doId").getAsString(), lrs.toString());
                }
            } catch (Exception e) {

            }
        }
    }

    private static void checkRepos() {
        JsonObject allRepo = Router.listValues(Global.repoStorage);
        JsonArray array = allRepo.get("data").getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject repo = array.get(i).getAsJsonObject();
            if (repo.has("address")) {
                try {
                    String address = repo.get("address").getAsString();
                    AuditDoipClient client = new AuditDoipClient(
                            new AuditConfig(null) {
                                @Override
                                public LogWriter createLogWriterInstance() {
                                    return null;
                                }
                                @Override
                                public AuditType getAuditType() {
                                    return AuditType.None;
                                }
                            },
                            new SM2Signer(null));
                    // The record's "version" selects the protocol version for the connection; a
                    // record without it throws and is left unchanged.
                    ClientConfig config = ClientConfig.fromUrl(address, repo.get("version").getAsString());
                    client.connect(config);
                    if (client.isConnected()) {
                        LOGGER.debug("address " + address + "---> online");
                        repo.addProperty("status", "online");
                    } else {
                        repo.addProperty("status", "offline");
                        LOGGER.debug("address " + address + "---> offline");
                    }
                    client.close();
                    Global.repoStorage.put(repo.get("doId").getAsString(), repo.toString());

                } catch (Exception e) {
                }
            }
        }
    }

    public static void init() {
        // The first round starts one second after init, and each later round 30 seconds after the
        // previous scheduler run returns; that run only queues the checks and does not wait for
        // them, so a slow check can overlap the next round.
        scheduledThreadPool.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                LOGGER.info("status checker start");
                try {
                    // Queuing the two checks as separate jobs lets them run in parallel, so
                    // neither waits on the other.
                    scheduledThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            checkLRS();
                        }
                    });
                    scheduledThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            checkRepos();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1, 30, TimeUnit.SECONDS);
    }
}

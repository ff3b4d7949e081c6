/*
 * Aggregates digital-object metadata from subscribed repositories into a local store and a
 * searchable MetaIndex, and republishes each create or delete event on this registry's own topic.
 * The script-facing methods manage repository records in Storage.repoTable and keep usage counters
 * in pageInfo, with each change written through to a RocksDB count table. Adding a repository
 * subscribes to its "/updateDoMeta" topic, then pages through its event list with Retrieve
 * requests and replays each event through handlePublish. handlePublish updates metaDoTable and the
 * index, records the event in doEventTable and hands it to the event pool. handleRetrieve serves
 * doEventTable in the same offset/count form, and handleSearch answers DOIP searches from the
 * index.
 */
package org.syrorio.datanet.registry;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.config.TempConfigStorage;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.event.NaiveEventPool;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.doip.endpoint.server.RegistryHandler;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.syrorio.sc.engine.JSONTool;
import org.syrorio.sc.util.JsonUtil;
import org.rocksdb.RocksIterator;
import org.zz.gmhelper.SM2KeyPair;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

public class Controller implements RepositoryHandler, RegistryHandler, TopicHandler {
    static Logger LOGGER = LogManager.getLogger(Controller.class);
    /**
     * Secondary index over stored metadata, used for searches and the live DO count.
     */
    MetaIndex metaIndex;
    /**
     * Event pool that holds subscriptions to this registry's topic and delivers the events that
     * insertDoMeta and deleteDoMeta publish.
     */
    NaiveEventPool pool;
    private final AuditIrpClient auditIrpClient;
    private final AuditDoaClient doaClient;
    /**
     * This registry's own publish topic: its doId followed by "/updateDoMeta".
     */
    private final String topicId;
    /**
     * Persistent copy of the counters; every change to a pageInfo counter is written here straight
     * away, so the values survive a restart.
     */
    private RocksDBUtil countTable;
    private PageInfo pageInfo;
    private Information information;

    /**
     * In-memory counters loaded once from the count table. Integer.parseInt needs each key to hold
     * a number, which CountStorage.initCountTable ensures by seeding missing keys with "0".
     */
    private class PageInfo{
        public int doCount;
        public int searchCount;
        public int updateCount;
        public int repoCount;
        public PageInfo(MetaIndex metaIndex , RocksDBUtil countTable){
            // Stored here but never read: getPageInfo asks metaIndex for the DO count each time
            // instead.
            doCount=metaIndex.getDoCount();
            LOGGER.info(countTable.get("updateCount"));
            this.updateCount=Integer.parseInt(countTable.get("updateCount"));
            this.searchCount=Integer.parseInt(countTable.get("searchCount"));
            this.repoCount=Integer.parseInt(countTable.get("repoCount"));
        }
    }

    /**
     * Registry identity and settings taken from the startup configuration. Gson's get returns null
     * for an absent key, so each missing key makes the constructor throw.
     */
    private class Information{
        public String prefix;
        public String publicKey;
        public String privateKey;
        public String repoName;
        public String routerUri;
        public String doMetaName;
        public Information(JsonObject jo){
            this.prefix=jo.get("prefix").getAsString();
            this.publicKey=jo.get("publicKey").getAsString();
            this.privateKey=jo.get("privateKey").getAsString();
            this.repoName=jo.get("repoName").getAsString();
            // The configuration key is "routerURI", not the field's spelling.
            this.routerUri=jo.get("routerURI").getAsString();
            this.doMetaName=jo.get("doMetaName").getAsString();
        }
        /**
         * Copies every field except privateKey, so getInfo never returns the private key.
         */
        public JsonObject getInformation(){
            JsonObject jo=new JsonObject();
            jo.addProperty("prefix",prefix);
            jo.addProperty("publicKey",publicKey);
            jo.addProperty("repoName",repoName);
            jo.addProperty("routerURI",routerUri);
            jo.addProperty("doMetaName",doMetaName);
            return jo;
        }
    }

    /**
     * Builds the clients from the configuration, then the signing DOA client using the SM2 key
     * pair stored in that same configuration. After that it creates the "./brokerDB" broker and
     * the event pool, and opens the index and counters. The count table must be ready before
     * PageInfo is built, because PageInfo reads it.
     */
    public Controller(JsonObject jo) {
        TempConfigStorage storage = new TempConfigStorage(jo.toString());
        EndpointConfig config = storage.loadAsEndpointConfig();
        this.auditIrpClient = new AuditIrpClient(config);
        doaClient = new AuditDoaClient(auditIrpClient.getEndpointInfo().getDoId(), config, new SM2Signer(SM2KeyPair.fromJson(storage.load().toString()), true, false));
        RepoBroker broker = new RepoBroker("./brokerDB", doaClient);
        pool = new NaiveEventPool(broker);
        // For example, a registry doId "abc" gives the topic "abc/updateDoMeta", matching the
        // topic names used for repositories in addRepo.
        this.topicId = auditIrpClient.getEndpointInfo().getDoId() + "/updateDoMeta";
        JsonArray configJson=jo.get("initialIndexKeys").getAsJsonArray();
        metaIndex=new MetaIndex("./metaIndex",configJson);
        countTable=CountStorage.initCountTable();
        pageInfo=new PageInfo(metaIndex,countTable);
        information=new Information(jo);
    }

    /**
     * Entry point for scripts: converts the Nashorn object to Gson JSON before building the
     * controller.
     */
    public static Controller newInstance(ScriptObjectMirror arg) {
        JsonObject jo = JSONTool.convertMirrorToJson(arg).getAsJsonObject();
        return new Controller(jo);
    }

    public JsonObject getPageInfo(){
        JsonObject res=new JsonObject();
        res.addProperty("doCount",metaIndex.getDoCount());
        res.addProperty("searchCount",pageInfo.searchCount);
        res.addProperty("updateCount",pageInfo.updateCount);
        res.addProperty("repoCount",pageInfo.repoCount);
        return res;
    }

    /**
     * A doId that already has a non-empty record is rejected with code 1. Otherwise the method
     * subscribes to the repository's topic, replays all of its existing events, resolves the
     * repository's name and stores the record. Any exception along the way returns code 1 with a
     * generic message, and in that case no record is stored.
     */
    public JsonObject addRepo(String doId,String description){
        JsonObject ret = new JsonObject();
        try {
            String jsonStr=Storage.repoTable.get(doId);
            if (jsonStr != null&&!jsonStr.equals("")) {
                ret.addProperty("msg", "相同的doId!");
                ret.addProperty("code",1);
                return ret;
            }
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createRequest(doId, BasicOperations.Subscribe.getName());
            builder.addAttributes("subscribe", true);
            builder.addAttributes("topicId", doId + "/updateDoMeta");
            builder.addAttributes("subscriberId", auditIrpClient.getEndpointInfo().getDoId());
            AuditDoipClient client = doaClient.convertDoidToRepo(doId);
            DoipMessage result = client.sendMessageSync(builder.create());
            // Runs before the record is written, so a sync failure leaves no repository record
            // behind.
            int total = tryToSyncAllEvents(doId);
            LOGGER.info(JsonUtil.toPrettyJson(JsonDoipMessage.fromDoipMessage(result)));
            ret.addProperty("total", total);
            ret.addProperty("code",0);
            JsonObject databaseRecord = new JsonObject();
            databaseRecord.addProperty("doId", doId);
            databaseRecord.addProperty("description",description);
            // The repository's display name comes from the "name" handle value returned when its
            // doId is resolved.
            databaseRecord.addProperty("repoName",auditIrpClient.resolve(doId).handleValues.get("name").getAsString());
            LOGGER.info(databaseRecord.toString());
            Storage.repoTable.put(doId, databaseRecord.toString());
            // A successful add counts both as an update and as one more repository.
            pageInfo.updateCount++;
            countTable.put("updateCount",Integer.toString(pageInfo.updateCount));
            pageInfo.repoCount++;
            countTable.put("repoCount",Integer.toString(pageInfo.repoCount));
        } catch (Exception e) {
            ret.addProperty("msg", "错误的doId！");
            ret.addProperty("code",1);
        }
        return ret;
    }

    public JsonObject listRepo(){
        JsonObject jo=new JsonObject();
        // Try-with-resources closes the native iterator. If any stored value is not a JSON object,
        // the whole listing fails with code 1.
        try(RocksIterator itr=Storage.repoTable.newIterator()){
            itr.seekToFirst();
            JsonArray jsonArray=new JsonArray();
            while(itr.isValid()){
                byte[] value=itr.value();
                JsonObject repo= JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
                jsonArray.add(repo);
                itr.next();
            }
            jo.addProperty("code",0);
            jo.add("data",jsonArray);
            return jo;
        }catch (Exception e){
            jo.addProperty("code",1);
            jo.addProperty("msg","数据读取错误！");
            return jo;
        }
    }

    /**
     * updateCount goes up even when the repository is unknown and "fail" is returned. For a known
     * repository, its metadata is removed and it is unsubscribed before the record is deleted.
     */
    public String deleteRepo(String doId){
        pageInfo.updateCount++;
        countTable.put("updateCount",Integer.toString(pageInfo.updateCount));
        if(Storage.repoTable.get(doId)==null){
            return "fail";
        }
        deleteAllDoMetaInRepo(doId);
        Storage.repoTable.delete(doId);
        pageInfo.repoCount--;
        countTable.put("repoCount",Integer.toString(pageInfo.repoCount));
        return "success";
    }

    /**
     * Each element needs "key" and "type". When a key appears twice, the later type wins in the
     * map. Errors while parsing the input are not caught; only failures inside
     * metaIndex.configDoIndex produce code 1.
     */
    public JsonObject configDoIndex(ScriptObjectMirror jsonMirror) {
        JsonObject ret=new JsonObject();
        JsonArray jsonArray=JSONTool.convertMirrorToJson(jsonMirror).getAsJsonArray();
        Iterator<JsonElement> iterator=jsonArray.iterator();
        Map<String,String> map=new HashMap<>();
        while(iterator.hasNext()){
            JsonElement element=iterator.next();
            JsonObject jo=element.getAsJsonObject();
            map.put(jo.get("key").getAsString(),jo.get("type").getAsString());
        }
        try {
            metaIndex.configDoIndex(map);
            ret.addProperty("code",0);
            ret.addProperty("message","success");
        } catch (Exception e) {
            ret.addProperty("code",1);
            ret.addProperty("message","类型字符串不正确！");
        }
        return ret;
    }

    public JsonObject getDoIndex() {
        JsonObject jo=new JsonObject();
        Map<String,String> result=metaIndex.getDoIndex();
        JsonArray jsonArray=new JsonArray();
        // The array order follows the iteration order of the map that metaIndex returns.
        for(Map.Entry<String,String> entry:result.entrySet()){
            JsonObject record=new JsonObject();
            record.addProperty("key",entry.getKey());
            record.addProperty("type",entry.getValue());
            jsonArray.add(record);
        }
        jo.addProperty("code",0);
        jo.add("data",jsonArray);
        return jo;
    }

    /**
     * Each filter element needs "key", "value" and "type", or getAsString fails on null.
     * searchCount is incremented and saved before the search runs, so a search that throws is
     * still counted.
     */
    public JsonObject searchDo(ScriptObjectMirror jsonMirror,int offset,int count){

        JsonArray jsonArray=JSONTool.convertMirrorToJson(jsonMirror).getAsJsonArray();
        Iterator<JsonElement> iterator=jsonArray.iterator();
        List<MetaIndex.SearchEntry> entries=new ArrayList<>();
        while(iterator.hasNext()){
            JsonElement element=iterator.next();
            JsonObject jo=element.getAsJsonObject();
            entries.add(new MetaIndex.SearchEntry(jo.get("key").getAsString(), jo.get("value").getAsString(),jo.get("type").getAsString()));
        }
        pageInfo.searchCount++;
        countTable.put("searchCount",Integer.toString(pageInfo.searchCount));
        return metaIndex.search(entries,offset,count);
    }

    public JsonObject getInfo(){
        return information.getInformation();
    }

    /**
     * Fetches pages of 10 events. The first reply also supplies "total", which decides how many
     * further pages to request. For example, total 25 gives requests at offsets 0, 10 and 20;
     * total 0 or 10 gives only the first request. The remote total is returned.
     */
    private int tryToSyncAllEvents(String doId) {
        AuditDoipClient client = doaClient.convertDoidToRepo(doId);
        DoipMessage request = createRetrieveMessage(doId, 0, 10);
        DoipMessage response = client.sendMessageSync(request);
        int total = response.header.parameters.attributes.get("total").getAsInt();
        handlePublishes(response.body.getDataAsJsonString());
        for (int i = 10; i < total; i += 10) {
            request = createRetrieveMessage(doId, i, 10);
            response = client.sendMessageSync(request);
            handlePublishes(response.body.getDataAsJsonString());
        }
        return total;
    }

    private void handlePublishes(String listOfPubMessage) {
        // Each element is deserialized as a JSON DOIP message and replayed as a request, so every
        // synced event is also republished on this registry's topic.
        List<JsonDoipMessage> msgs = JsonUtil.fromJson(listOfPubMessage, new TypeToken<List<JsonDoipMessage>>() {}.getType());
        for (JsonDoipMessage msg : msgs) {
            handlePublish(msg.toRequestDoipMessage());
        }
    }

    private DoipMessage createRetrieveMessage(String doId, int offset, int size) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createRequest(doId, BasicOperations.Retrieve.getName());
        builder.addAttributes("offset", offset);
        builder.addAttributes("count", size);
        return builder.create();
    }

    /**
     * Dumps every value in the given table as JSON. The bytes are decoded with the platform
     * default charset, unlike listRepo, which uses UTF-8.
     */
    public static JsonArray peekDB(RocksDBUtil db) {
        JsonArray jo = new JsonArray();
        RocksIterator iter = db.newIterator();
        iter.seekToFirst();
        while (iter.isValid()) {
            jo.add(JsonParser.parseString(new String(iter.value())));
            iter.next();
        }
        iter.close();
        return jo;
    }

    /**
     * Tags the caller's doMeta object in place with its source repository, so both the stored copy
     * and the published copy carry "fromRepo". If storing or indexing throws, nothing is
     * published, but the table write may already have happened.
     */
    public void insertDoMeta(String doId, String fromRepo, JsonObject doMeta) {
        doMeta.addProperty("fromRepo", fromRepo);
        try {
            Storage.metaDoTable.put(doId, doMeta.toString());
            metaIndex.indexDoMeta(doMeta);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createRequest(topicId, BasicOperations.Publish.getName());
        builder.addAttributes("type", "create");
        builder.addAttributes("topicId", topicId);
        builder.addAttributes("fromRepo", fromRepo);
        builder.addAttributes("doId", doId);
        builder.addAttributes("meta", doMeta);
        DoipMessage message = builder.create();
        // The event is recorded in doEventTable before it goes to the pool, which is the opposite
        // order to deleteDoMeta.
        Storage.doEventTable.put("create", JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(message)));
        pool.handlePublish(message);
    }

    /**
     * Removes the index entry before the table row, then publishes a delete event without
     * metadata. Exceptions are not caught here and pass up to the caller.
     */
    private void deleteDoMeta(String doId,String fromRepo){
        metaIndex.deleteDO(doId);
        Storage.metaDoTable.delete(doId);
        DoipMessageFactory.DoipMessageBuilder builder=new DoipMessageFactory.DoipMessageBuilder();
        builder.createRequest(topicId, BasicOperations.Publish.getName());
        builder.addAttributes("type","delete");
        builder.addAttributes("topicId",topicId);
        builder.addAttributes("fromRepo",fromRepo);
        builder.addAttributes("doId",doId);
        DoipMessage message=builder.create();
        pool.handlePublish(message);
        Storage.doEventTable.put("delete",JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(message)));
    }

    /**
     * Clears this repository's entries from the index, then deletes its metadata rows and
     * unsubscribes by sending Subscribe with subscribe=false. Unlike deleteDoMeta, it publishes no
     * events.
     */
    public void deleteAllDoMetaInRepo(String repoId){
        metaIndex.deleteAllDoFromRepo(repoId);
        RocksIterator iter=Storage.metaDoTable.newIterator();
        iter.seekToFirst();
        Set<String> toRemove=new HashSet<>();
        // Keys are collected first and deleted after the scan, so rows are not deleted while the
        // iterator is reading them. Rows that have no "fromRepo" are kept.
        while(iter.isValid()){
            JsonObject jo=JsonParser.parseString(new String(iter.value())).getAsJsonObject();
            if(jo.has("fromRepo")){
                if(jo.get("fromRepo").getAsString().equals(repoId)){
                    toRemove.add(new String(iter.key()));
                }
            }
            iter.next();
        }
        iter.close();
        for(String doid:toRemove){
            Storage.metaDoTable.delete(doid);
        }
        DoipMessageFactory.DoipMessageBuilder builder=new DoipMessageFactory.DoipMessageBuilder();
        builder.createRequest(repoId, BasicOperations.Subscribe.getName());
        builder.addAttributes("subscribe",false);
        builder.addAttributes("topicId",repoId+"/updateDoMeta");
        builder.addAttributes("subscriberId",auditIrpClient.getEndpointInfo().getDoId());
        AuditDoipClient client = doaClient.convertDoidToRepo(repoId);
        client.sendMessageSync(builder.create());
    }

    /**
     * Full scan counting metadata keys under doId + "/". For example, doId "r1" counts "r1/a" but
     * not "r10/a", because of the slash.
     */
    public int getDoCount(String doId) {
        RocksIterator iter = Storage.metaDoTable.newIterator();
        iter.seekToFirst();
        String prefix = doId + "/";
        int ret = 0;
        while (iter.isValid()) {
            String key = new String(iter.key());
            if (key.startsWith(prefix)) {
                ret++;
            }
            iter.next();
        }
        iter.close();
        return ret;
    }

    /**
     * Any type other than "create", including a missing type, is handled as a delete. Insert
     * failures are swallowed inside insertDoMeta, while delete failures propagate. On return the
     * reply is always Success.
     */
    public DoipMessage handlePublish(DoipMessage doipMessage) {
        JsonObject jo = doipMessage.header.parameters.attributes;
        boolean isCreate = jo.has("type") && jo.get("type").getAsString().equals("create");
        if (isCreate) {
            insertDoMeta(jo.get("doId").getAsString(), jo.get("fromRepo").getAsString(), jo.get("meta").getAsJsonObject());
        } else {
            deleteDoMeta(jo.get("doId").getAsString(), jo.get("fromRepo").getAsString());
        }
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createResponse(DoipResponseCode.Success, doipMessage);
        return builder.create();
    }

    /**
     * Subscriptions to this registry's topic are managed entirely by the event pool.
     */
    public DoipMessage handleSubscribe(DoipMessage message) {
        return pool.handleSubscribe(message);
    }

    /**
     * This operation and the next three have no implementation and return null.
     */
    public DoipMessage handleHello(DoipMessage doipMessage) {
        return null;
    }

    public DoipMessage handleListOps(DoipMessage doipMessage) {
        return null;
    }

    public DoipMessage handleCreate(DoipMessage doipMessage) {
        return null;
    }

    public DoipMessage handleUpdate(DoipMessage doipMessage) {
        return null;
    }

    public DoipMessage handleDelete(DoipMessage doipMessage) {
        return null;
    }

    /**
     * Both "offset" and "count" are required, otherwise the reply is Declined. The range returned
     * is [offset, offset+count), so offset 10 with count 10 returns events 10 to 19. This is the
     * request shape tryToSyncAllEvents sends, including the "total" attribute it reads.
     */
    public DoipMessage handleRetrieve(DoipMessage doipMessage) {
        String fullDoid = doipMessage.header.parameters.id;
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        if (doipMessage.header.parameters.attributes.has("offset") &&
                doipMessage.header.parameters.attributes.has("count")) {
            int offset = doipMessage.header.parameters.attributes.get("offset").getAsInt();
            int count = doipMessage.header.parameters.attributes.get("count").getAsInt();
            long total = Storage.doEventTable.getSize(null);
            List<JsonObject> result = Storage.doEventTable.queryByOffset(null, offset, offset + count);
            builder.createResponse(DoipResponseCode.Success, doipMessage);
            builder.setBody(JsonUtil.toJson(result).getBytes());
            // The long size is cast down to int to match the attribute that tryToSyncAllEvents
            // reads with getAsInt.
            builder.addAttributes("total", (int) total);
        } else {
            builder.createResponse(DoipResponseCode.Declined, doipMessage);
        }
        return builder.create();
    }

    public DoipMessage handleSearch(DoipMessage doipMessage) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        try {
            JsonObject jo = doipMessage.header.parameters.attributes;
            Map<String, String> queries = new HashMap<>();
            // Every request attribute becomes a query term. A non-primitive value makes
            // getAsString throw, which produces an Invalid reply.
            for (String key : jo.keySet()) {
                queries.put(key, jo.get(key).getAsString());
            }
            JsonObject result = metaIndex.search(queries);
            DoipMessage ret = builder.createResponse(DoipResponseCode.Success, doipMessage).create();
            ret.body.encodedData = result.toString().getBytes(StandardCharsets.UTF_8);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
            // String.valueOf turns a null exception message into the text "null" instead of
            // throwing.
            ret.body.encodedData = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            return ret;
        }
    }
}

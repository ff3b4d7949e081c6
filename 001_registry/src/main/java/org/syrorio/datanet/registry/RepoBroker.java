/*
 * Implements topic publish/subscribe for DOIP messages, keeping each topic's subscriber ids as a
 * JSON array string in a RocksDB store keyed by topicId. subscribe and unsubscribe read that
 * array, change it and write it back. publish reads it, turns each id into a client through the
 * audit DOA client and forwards the request, answering Success or UnKnownError with the stack
 * trace as the body.
 */
package org.syrorio.datanet.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.EventBroker;
import org.syrorio.sc.boundry.utils.RocksDBUtil;

public class RepoBroker implements EventBroker {

    RocksDBUtil storage;
    AuditDoaClient doaClient;
    public RepoBroker(String path, AuditDoaClient client) {
        storage = RocksDBUtil.loadDB(path, false);
        this.doaClient = client;
    }

    /**
     * Returns the stored JSON for key, or the given default when the key is missing or its content
     * fails to parse.
     */
    private JsonElement getAsJson(String key, JsonElement obj) {

        String content = storage.get(key);
        try {
            if (content == null)
                return obj;
            return JsonParser.parseString(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public DoipMessage publish(DoipMessage request) {
        try {
            // A request without a topicId attribute throws here and is answered as UnKnownError.
            String topicId = request.header.parameters.attributes.get("topicId").getAsString();
            JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
            Set<AuditDoipClient> sent = new HashSet<>();
            for (JsonElement je : subscribers) {
                AuditDoipClient client = getOrCreateConnection(je.getAsString());
                // Ids that resolve to a client already in the set are skipped, so that client gets
                // the message once.
                if (sent.contains(client))
                    continue;
                else
                    sent.add(client);
                // A send failure exits the loop, so later subscribers are skipped and the caller
                // gets UnKnownError.
                client.sendRawMessage(request, null);
            }
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.Success, request);
            return builder.create();
        } catch (Exception e) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.UnKnownError, request);
            builder.setBody(bo.toByteArray());
            return builder.create();
        }

    }

    private AuditDoipClient getOrCreateConnection(String subscriberId) {
        return this.doaClient.convertDoidToRepo(subscriberId);
    }

    @Override
    public boolean subscribe(String topicId, String subscriberId) {
        if(topicId==null)return false;
        JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
        // The contains check keeps the array free of duplicates; true is returned whether or not
        // the id was new.
        if (!subscribers.contains(new JsonPrimitive(subscriberId))) {
            subscribers.add(subscriberId);
            storage.put(topicId, subscribers.toString());
        }
        return true;
    }

    @Override
    public boolean unsubscribe(String topicId, String subscriberId) {
        if(topicId==null)return false;
        JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
        JsonPrimitive sid = new JsonPrimitive(subscriberId);
        if (subscribers.contains(sid)) {
            // Removes the id; subscribe keeps ids unique, so one removal clears it, and true is
            // returned even if it was absent.
            subscribers.remove(sid);
            storage.put(topicId, subscribers.toString());
        }
        return true;
    }
}

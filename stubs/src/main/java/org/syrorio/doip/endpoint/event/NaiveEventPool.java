/*
 * Passes publishes straight to the broker. For subscriptions, a missing topicId reaches the broker
 * as null.
 */
package org.syrorio.doip.endpoint.event;

import com.google.gson.JsonObject;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;

/** Stand-in for the maker's event pool: hands publishes and subscriptions to its broker. */
public class NaiveEventPool {
    private final EventBroker broker;

    public NaiveEventPool(EventBroker broker) {
        this.broker = broker;
    }

    public DoipMessage handlePublish(DoipMessage request) {
        return broker.publish(request);
    }

    /** Attributes topicId, subscriberId and subscribe (true subscribes, false unsubscribes). */
    public DoipMessage handleSubscribe(DoipMessage request) {
        JsonObject attributes = request.header.parameters.attributes;
        String topicId = attributes.has("topicId") ? attributes.get("topicId").getAsString() : null;
        String subscriberId = attributes.get("subscriberId").getAsString();
        boolean done = attributes.get("subscribe").getAsBoolean()
                ? broker.subscribe(topicId, subscriberId) : broker.unsubscribe(topicId, subscriberId);
        return new DoipMessageFactory.DoipMessageBuilder()
                .createResponse(done ? DoipResponseCode.Success : DoipResponseCode.Declined, request).create();
    }
}

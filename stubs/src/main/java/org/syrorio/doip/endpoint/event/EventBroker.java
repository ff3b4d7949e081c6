package org.syrorio.doip.endpoint.event;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/** Stand-in for the maker's event broker: topic subscriptions and publishing to subscribers. */
public interface EventBroker {
    DoipMessage publish(DoipMessage request);

    boolean subscribe(String topicId, String subscriberId);

    boolean unsubscribe(String topicId, String subscriberId);
}

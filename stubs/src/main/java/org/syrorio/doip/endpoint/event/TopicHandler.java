package org.syrorio.doip.endpoint.event;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/** Stand-in for the maker's handler of the DOIP Publish and Subscribe operations. */
public interface TopicHandler {
    DoipMessage handlePublish(DoipMessage request);

    DoipMessage handleSubscribe(DoipMessage request);
}

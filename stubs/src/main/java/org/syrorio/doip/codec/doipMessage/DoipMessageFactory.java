/*
 * Each builder fills one DoipMessage in place, and create returns that same object, so each
 * builder serves a single message.
 */
package org.syrorio.doip.codec.doipMessage;

import com.google.gson.JsonElement;

/** Stand-in for the maker's DOIP message factory. */
public class DoipMessageFactory {
    public static class DoipMessageBuilder {
        private final DoipMessage message = new DoipMessage();

        public DoipMessageBuilder createRequest(String id, String operation) {
            message.header.parameters.id = id;
            message.header.parameters.operation = operation;
            return this;
        }

        /** A response keeps the id and operation of its request. */
        public DoipMessageBuilder createResponse(DoipResponseCode code, DoipMessage request) {
            createRequest(request.header.parameters.id, request.header.parameters.operation);
            message.header.parameters.response = code;
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, String value) {
            message.header.parameters.attributes.addProperty(key, value);
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, int value) {
            message.header.parameters.attributes.addProperty(key, value);
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, boolean value) {
            message.header.parameters.attributes.addProperty(key, value);
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, JsonElement value) {
            message.header.parameters.attributes.add(key, value);
            return this;
        }

        public DoipMessageBuilder setBody(byte[] data) {
            message.body.encodedData = data;
            return this;
        }

        public DoipMessage create() {
            return message;
        }
    }
}

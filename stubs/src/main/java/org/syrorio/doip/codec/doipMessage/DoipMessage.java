/*
 * Every new message starts with empty attributes and null body data.
 */
package org.syrorio.doip.codec.doipMessage;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/** Stand-in for the maker's DOIP message: header parameters (id, operation, response, attributes) and a body. */
public class DoipMessage {
    public static class Parameters {
        public String id;
        public String operation;
        public DoipResponseCode response;
        public JsonObject attributes = new JsonObject();
    }

    public static class Header {
        public Parameters parameters = new Parameters();
    }

    public static class Body {
        public byte[] encodedData;

        public String getDataAsJsonString() {
            return encodedData == null ? null : new String(encodedData, StandardCharsets.UTF_8);
        }
    }

    public Header header = new Header();
    public Body body = new Body();
}

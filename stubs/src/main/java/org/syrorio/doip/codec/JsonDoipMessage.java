package org.syrorio.doip.codec;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/**
 * Stand-in for the maker's JSON form of a DOIP message: the header parameters as an object and the
 * body as a string. One of them per line is the DOIP wire of the stand-ins.
 */
public class JsonDoipMessage {
    private static final Gson GSON = new Gson();
    public JsonObject header;
    public String body;

    public static JsonDoipMessage fromDoipMessage(DoipMessage message) {
        JsonDoipMessage json = new JsonDoipMessage();
        json.header = GSON.toJsonTree(message.header.parameters).getAsJsonObject();
        json.body = message.body.getDataAsJsonString();
        return json;
    }

    public DoipMessage toRequestDoipMessage() {
        DoipMessage message = new DoipMessage();
        message.header.parameters = GSON.fromJson(header, DoipMessage.Parameters.class);
        if (body != null) message.body.encodedData = body.getBytes(StandardCharsets.UTF_8);
        return message;
    }
}

package org.syrorio.irp.irplib.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's IRP message (not served by any registry). On the wire a message is the
 * UTF-8 JSON of its fields plus its class name, so a subclass is decoded as itself.
 */
public class IrpMessage {
    static final Gson GSON = new Gson();

    public static class Header {
        public int opCode;
        public int responseCode;
    }

    public static class Credential {
        public byte[] signerDoid;
    }

    public Header header = new Header();
    public Credential credential = new Credential();
    public String doid;
    public byte[] doidValues;

    public String getDoid() {
        return doid;
    }

    public Map<String, String> getDoidValuesByMap() {
        if (doidValues == null) return new HashMap<>();
        return GSON.fromJson(new String(doidValues, StandardCharsets.UTF_8),
                new TypeToken<HashMap<String, String>>() {}.getType());
    }

    public static byte[] fromMap2Byte(Map<String, String> map) {
        return GSON.toJson(map).getBytes(StandardCharsets.UTF_8);
    }

    public byte[] toBytes() {
        JsonObject jo = GSON.toJsonTree(this).getAsJsonObject();
        jo.addProperty("class", getClass().getName());
        return jo.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static IrpMessage fromBytes(byte[] bytes) throws ClassNotFoundException {
        JsonObject jo = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!jo.has("doid")) jo.addProperty("doid", "");
        Class<? extends IrpMessage> type = Class.forName(jo.get("class").getAsString()).asSubclass(IrpMessage.class);
        return GSON.fromJson(jo, type);
    }
}

package org.syrorio.sc.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/** Stand-in for the contract engine's JSON helper, over Gson. */
public class JsonUtil {
    private static final Gson GSON = new Gson();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    public static String toPrettyJson(Object o) {
        return PRETTY.toJson(o);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static JsonElement parseObject(Object o) {
        return GSON.toJsonTree(o);
    }

    public static JsonObject parseStringAsJsonObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}

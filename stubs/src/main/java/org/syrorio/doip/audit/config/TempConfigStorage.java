/*
 * Parses the stored JSON text anew on every load call.
 */
package org.syrorio.doip.audit.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.syrorio.doip.audit.EndpointConfig;

/** Stand-in for the maker's config holder over a JSON text. */
public class TempConfigStorage {
    private final String json;

    public TempConfigStorage(String json) {
        this.json = json;
    }

    public JsonObject load() {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public EndpointConfig loadAsEndpointConfig() {
        return new Gson().fromJson(json, EndpointConfig.class);
    }
}

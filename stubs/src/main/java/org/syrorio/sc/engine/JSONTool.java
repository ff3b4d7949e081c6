package org.syrorio.sc.engine;

import com.google.gson.JsonElement;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

/** Stand-in for the script engine's JSON tool. */
public class JSONTool {
    public static JsonElement convertMirrorToJson(ScriptObjectMirror mirror) {
        return mirror.json;
    }
}

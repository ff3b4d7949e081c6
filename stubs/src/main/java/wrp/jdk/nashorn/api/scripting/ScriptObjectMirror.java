package wrp.jdk.nashorn.api.scripting;

import com.google.gson.JsonElement;

/** Stand-in for the script engine's mirror of a script value: it carries that value's JSON. */
public class ScriptObjectMirror {
    public final JsonElement json;

    public ScriptObjectMirror(JsonElement json) {
        this.json = json;
    }
}

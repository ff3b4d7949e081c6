package org.syrorio.irp.stateinfo;

import com.google.gson.JsonObject;

/** Stand-in for the maker's DOID state: an identifier and its values. */
public class StateInfoBase {
    public String identifier;
    public JsonObject handleValues;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setHandleValues(JsonObject handleValues) {
        this.handleValues = handleValues;
    }
}

/*
 * Holds a search's total match count and its page of result objects, turned into JSON through
 * JsonUtil; total starts at 0 and results at null.
 */
package org.syrorio.datanet.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.syrorio.sc.util.JsonUtil;

public class SearchResult {
    int total = 0;
    List<JsonObject> results;

    public void setResultList(List<JsonObject> jsonList) {
        this.results = jsonList;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public JsonElement getAsJson() {
        return JsonUtil.parseObject(this);
    }
}

// Stand-in for Capacitor's JSObject: a JSON object passed between the web page and a plug-in.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /**
     * Returns null for a missing key or a JSON null.
     */
    @Override
    public String getString(String key) {
        return isNull(key) ? null : optString(key);
    }

    /**
     * Returns null for a missing key or a value that is not a number.
     */
    public Integer getInteger(String key) {
        try {
            return getInt(key);
        } catch (JSONException je) {
            return null;
        }
    }

    /**
     * A null value removes the key, as in JSONObject. Throws nothing: a value that JSON can't hold
     * (a null key, NaN) is left out.
     */
    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException je) {
            // left out
        }
        return this;
    }
}

// Stand-in for Capacitor's PluginCall: one call from the web page, with its options, and what the
// plug-in resolved it with. Capacitor itself is not served here.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    private final JSObject data;
    private JSObject resolved;

    /**
     * Built by the host from the options the web page passed.
     */
    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    /**
     * Returns null when the option is missing or not an object.
     */
    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        if (value == null)
            return null;
        try {
            return new JSObject(value.toString());
        } catch (JSONException je) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        resolved = data;
    }

    /**
     * What the plug-in resolved the call with, for the host to hand back; null while unresolved.
     */
    public JSObject getResolved() {
        return resolved;
    }
}

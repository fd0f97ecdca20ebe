/*
 * Exposes the contract-code lookup to JavaScript as the Capacitor plugin MigrateLocalStorage,
 * along with an echo method that returns its value argument unchanged.
 */
package de.dorreza.migratecordovalocalstorage;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "MigrateLocalStorage")
public class MigrateLocalStoragePlugin extends Plugin {

    private MigrateLocalStorage implementation = new MigrateLocalStorage();

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void getVertragswerk(PluginCall call) throws JSONException {

        Context ctx = getContext().getApplicationContext();

        JSObject ret = new JSObject();
        // The value is the lowercased code, or null when no searched file held one.
        ret.put("vwk", implementation.getVertragswerk(ctx));
        call.resolve(ret);

    }
}

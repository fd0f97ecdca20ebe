/*
 * Keeps repair records in a private SharedPreferences file, one entry per ReparaturID that holds
 * the record's serialized JSON. The plugin and the worker share the single instance returned by
 * Get. Every read goes to the preferences file, while the static rmap is only updated as a side
 * copy and is never read here.
 */
package de.dorreza.background.post;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReparaturInfoManager {
    private final String filename;
    private static final Map<String, ReparaturInfo> rmap = new HashMap<String, ReparaturInfo>();

    private static ReparaturInfoManager gInstance = null;

    private ReparaturInfoManager() {
        filename = "plugin.CACHED_REPAIRS";
    }

    /**
     * Created on the first call and reused by every later one.
     */
    public static ReparaturInfoManager Get() {
        if (gInstance == null) {
            gInstance = new ReparaturInfoManager();
        }

        return gInstance;
    }

    public void storeReparaturInfo(Context ctx, ReparaturInfo info) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a read straight afterwards sees the new value.
        rmap.put(info.ReparaturID, info);
        SharedPreferences sharedPref = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(info.ReparaturID, ReparaturInfo.serialize(info));
        editor.apply();
    }

    public void removeRepairFromWorker(Context ctx, String key) {
        rmap.remove(key);
        SharedPreferences sharedPref = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.apply();
    }

    public ReparaturInfo getReparaturInfoByID(Context ctx, String id) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // An absent ID gives null, which the callers treat as an unknown or removed record.
        Object value = sharedPref.getAll().get(id);
        if (value == null) return null;

        String jsonString = value.toString();
        return ReparaturInfo.deSerialize(jsonString);
    }

    public List<ReparaturInfo> getAllReparaturInfos(Context ctx) {

        SharedPreferences sharedPref = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        List<ReparaturInfo> list = new ArrayList<>();

        try {
            for (Map.Entry<String, ?> entry : sharedPref.getAll().entrySet()) {
                String key = entry.getKey();
                Object object = entry.getValue();
                String jsonString = object.toString();
                ReparaturInfo rInfo = ReparaturInfo.deSerialize(jsonString);
                list.add(rInfo);
                rmap.put(key, rInfo);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        return list;
    }

    public void clearStorage(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Clears the preferences file only; rmap keeps its entries.
        editor.clear();
        editor.apply();
    }

}

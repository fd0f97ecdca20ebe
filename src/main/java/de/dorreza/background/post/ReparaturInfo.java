/*
 * Holds one repair upload (its ID, target URL, request and response JSON, status and retry count)
 * and converts it to and from the JSON text that ReparaturInfoManager stores. serialize and
 * serializeJSObject write the status as a four-letter code, and deSerialize reads the same keys
 * and codes back, so both sides must keep the same key names.
 */
package de.dorreza.background.post;

import com.getcapacitor.JSObject;

import java.util.UUID;

import org.json.JSONException;

public class ReparaturInfo {
    public String ReparaturID = "";
    public ReparaturStatus Status = ReparaturStatus.UNDEFINED;
    public String Url = "";
    public String RepAppRequestData = "json";
    public String RepAppResponseData = "json";
    /**
     * The worker raises this before each retry and gives up once the stored count exceeds 8.
     */
    public int WorkerRunCount = 0;

    public ReparaturInfo() {
        // Each new instance gets a random ID. deSerialize and the plugin overwrite it with the
        // stored or given one.
        ReparaturID = UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        // Request and response data go in unquoted, as raw JSON text, and WorkerRunCount is left
        // out. Storage uses serialize, not this text.
        return "{" +
                "\"ReparaturInfo\":{" +
                "\"ReparaturID\":\"" + ReparaturID + "\"," +
                "\"Status\":\"" + Status + "\"," +
                "\"Url\":\"" + Url + "\"," +
                "\"RepAppRequestData\":" + RepAppRequestData + "," +
                "\"RepAppResponseData\":" + RepAppResponseData +
                '}' +
                '}';
    }

    /**
     * Maps each status to a four-letter code, e.g. WAITING to wait. Anything unmatched, such as
     * null, gives udef.
     */
    public static String serializeStatus(ReparaturStatus s) {

        if (s == ReparaturStatus.UNDEFINED)
            return "udef";

        if (s == ReparaturStatus.INITIALIZED)
            return "init";

        if (s == ReparaturStatus.WAITING)
            return "wait";

        if (s == ReparaturStatus.PROCESSED)
            return "proc";

        if (s == ReparaturStatus.FAILED)
            return "fail";

        // else
        return "udef";
    }

    /**
     * The reverse of serializeStatus: proc reads back as PROCESSED, and any unknown code, such as
     * xyz, reads back as UNDEFINED.
     */
    public static ReparaturStatus deSerializeStatus(String s) {
        if (s.equals("udef")) {
            return ReparaturStatus.UNDEFINED;
        }
        if (s.equals("init")) {
            return ReparaturStatus.INITIALIZED;
        }
        if (s.equals("wait")) {
            return ReparaturStatus.WAITING;
        }
        if (s.equals("proc")) {
            return ReparaturStatus.PROCESSED;
        }
        if (s.equals("fail")) {
            return ReparaturStatus.FAILED;
        }

        // else
        return ReparaturStatus.UNDEFINED;
    }

    public static ReparaturInfo deSerialize(String s) {
        ReparaturInfo info = new ReparaturInfo();

        JSObject jsonObject = null;
        try {
            jsonObject = new JSObject(s);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // Every field, including the ID and the retry count, is taken from the stored text and
        // replaces the constructor's values.
        info.ReparaturID = jsonObject.getString("ReparaturID");
        info.Status = ReparaturInfo.deSerializeStatus(jsonObject.getString("Status"));
        info.Url = jsonObject.getString("Url");
        info.RepAppRequestData = jsonObject.getString("RepAppRequestData");
        info.RepAppResponseData = jsonObject.getString("RepAppResponseData");
        info.WorkerRunCount = jsonObject.getInteger("WorkerRunCount");

        return info;
    }

    public static JSObject serializeJSObject(ReparaturInfo info) {
        JSObject object = new JSObject();
        object.put("ReparaturID", info.ReparaturID);
        object.put("Status", ReparaturInfo.serializeStatus(info.Status));
        object.put("Url", info.Url);
        object.put("RepAppRequestData", info.RepAppRequestData);
        object.put("RepAppResponseData", info.RepAppResponseData);
        // Stored as a number so that deSerialize can read it back with getInteger.
        object.put("WorkerRunCount", Integer.valueOf(info.WorkerRunCount));
        return object;
    }

    public static String serialize(ReparaturInfo info) {
        JSObject object = ReparaturInfo.serializeJSObject(info);
        return object.toString();
    }

}

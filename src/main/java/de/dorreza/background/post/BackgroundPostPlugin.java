/*
 * Exposes three Capacitor methods to JavaScript for queuing repair uploads and reading their
 * records. addRepairToWorker saves a repair record through ReparaturInfoManager and enqueues a
 * PostRepairWorker job that loads the record again by its ID. removeRepairFromWorker deletes a
 * record, and getProcessedRepairs returns every stored one. The stored record is the state the
 * plugin and the worker share, so it must exist before the job runs or the worker ends with
 * failure.
 */
package de.dorreza.background.post;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

@CapacitorPlugin(name = "BackgroundPost")
public class BackgroundPostPlugin extends Plugin {

    @PluginMethod
    public void addRepairToWorker(PluginCall call) throws JSONException {

        Context ctx = getContext().getApplicationContext();

        ReparaturInfo repAppRequest = new ReparaturInfo();
        JSObject repObjdata = call.getObject("repair");
        Log.i("repObj", String.valueOf(repObjdata));
        // The ID from JavaScript replaces the random UUID the constructor set, so repeated calls
        // for the same repair map to the same stored key.
        repAppRequest.ReparaturID = repObjdata.getString("ReparaturID");
        repAppRequest.Status = ReparaturStatus.WAITING;
        repAppRequest.Url = repObjdata.getString("Url");
        repAppRequest.RepAppRequestData = repObjdata.getString("RepAppRequestData");
        repAppRequest.RepAppResponseData = repObjdata.getString("RepAppResponseData");

        // skip requests that are already stored
        ReparaturInfo processedReq = ReparaturInfoManager.Get().getReparaturInfoByID(ctx, repAppRequest.ReparaturID);
        // A record already present under this ID, whatever its Status, means its job was enqueued
        // before, so the call resolves without enqueuing a second job.
        if (processedReq != null) {
            call.resolve();
            return;
        }

        // Stored before enqueueing because the worker loads the record by this ID and ends with
        // failure when it is missing.
        ReparaturInfoManager.Get().storeReparaturInfo(ctx, repAppRequest);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Duration delay = Duration.ofSeconds(10);

        // The first run waits 10 seconds and needs a connected network. With LINEAR backoff each
        // retry waits 15 minutes times the attempt count, e.g. 15, 30, then 45 minutes.
        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(PostRepairWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(delay)
                        .setBackoffCriteria(
                                BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)

                        .setInputData(new Data.Builder()
                                .putString("RUUID", repAppRequest.ReparaturID)
                                .build()
                        )
                        .build();
        WorkManager workMgr = WorkManager.getInstance(ctx);
        workMgr.enqueue(uploadWorkRequest);

        call.resolve();
    }

    @PluginMethod
    public void removeRepairFromWorker(PluginCall call) {

        Context ctx = getContext().getApplicationContext();

        String repairId = call.getString("repairId");
        // Only the stored record goes here. An enqueued job is not cancelled, and when it runs and
        // finds no record it ends with failure.
        ReparaturInfoManager.Get().removeRepairFromWorker(ctx, repairId);

        call.resolve();
    }

    @PluginMethod
    public void getProcessedRepairs(PluginCall call) {

        Context ctx = getContext().getApplicationContext();

        List<ReparaturInfo> allRepairs = ReparaturInfoManager.Get().getAllReparaturInfos(ctx);

        JSArray repairs = new JSArray();
        // Every stored record is returned, whatever its Status, in the iteration order of the
        // preferences map.
        for (ReparaturInfo rinfo : allRepairs) {
            repairs.put(ReparaturInfo.serializeJSObject(rinfo));
        }

        JSObject reps = new JSObject();
        reps.put("repairs", repairs);

        call.resolve(reps);
    }

}

package de.dorreza.background.post;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one stored repair, named by the "RUUID" input, and writes the outcome back to
 * ReparaturInfoManager storage.
 */
public class PostRepairWorker extends Worker {

    final OkHttpClient client = new OkHttpClient();
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public PostRepairWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {

        Data inputData = getInputData();
        String key = inputData.getString("RUUID");

        ReparaturInfo repINFO = ReparaturInfoManager.Get().getReparaturInfoByID(getApplicationContext(), key);

        if (repINFO == null) { // do not repeat on nonexisting data
            return Result.failure();
        }

        // On success, httpPostRequest has already stored the record as PROCESSED, unless it was
        // removed meanwhile.
        if (httpPostRequest(repINFO))
            return Result.success(); // done
            // repINFO was stored in httpPostRequest

        // check retry count
        if (repINFO.WorkerRunCount > 8) {
            // This is reached on the tenth failed attempt. The count is 0 on the first run and
            // grows by one per retry.
            return Result.failure();
        }

        // A record removed during the attempt is not stored again, and its work ends.
        if (ReparaturInfoManager.Get().getReparaturInfoByID(getApplicationContext(), key) == null)
            return Result.failure();

        // else retry
        repINFO.WorkerRunCount++;
        // The count must be persisted before retrying, because each attempt reloads the record
        // from storage. This also saves the FAILED status set during the attempt.
        ReparaturInfoManager.Get().storeReparaturInfo(getApplicationContext(), repINFO);

        return Result.retry();
    }

    /**
     * Executes the http post request to upload repair data
     * @param repairInfo The repair data that will be posted
     * @return returns true when the backend answered with a 2xx status
     */
    private boolean httpPostRequest(ReparaturInfo repairInfo) {
        // Declared outside the try so that finally can close the response on every path.
        Response response = null;
        try {
            URL url = new URL(repairInfo.Url);
            RequestBody body = RequestBody.create(repairInfo.RepAppRequestData, JSON);
            Log.i("url", repairInfo.Url);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            // Malformed URLs and network errors land in the catch and count as a failed attempt.
            response = client.newCall(request).execute();
            String responseMsg = response.body().string();

            // Only 2xx counts as success. A body read for any other status is discarded.
            if (response.code() >= 200 && response.code() <= 299) {
                repairInfo.Status = ReparaturStatus.PROCESSED;
                repairInfo.RepAppResponseData = responseMsg;

                // A record removed during the upload is not stored again.
                if (ReparaturInfoManager.Get().getReparaturInfoByID(getApplicationContext(), repairInfo.ReparaturID) != null)
                    ReparaturInfoManager.Get().storeReparaturInfo(getApplicationContext(), repairInfo);
                return true;
            }

            // else
            repairInfo.Status = ReparaturStatus.FAILED;
        }
        catch(Exception e) {
            e.printStackTrace();
            repairInfo.Status = ReparaturStatus.FAILED;
            return false;
        }
        finally {
            if (response != null)
                response.close();
        }
        return false;
    }
}

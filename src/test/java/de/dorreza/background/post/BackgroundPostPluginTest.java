/*
 * Exercises the background upload plug-in against a local MockWebServer, with each test queueing
 * repair records through addRepairToWorker and then letting WorkManager run them via runWork.
 * Results are checked in two places: the record kept by ReparaturInfoManager, and what the server
 * received. The dispatcher set up in setUp decides each upload's outcome from its URL path alone.
 * Because the executor is synchronous, every run finishes before runWork returns, so assertions
 * need no waiting.
 */
package de.dorreza.background.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls the plug-in as the Capacitor host does, with WorkManager in test mode and MockWebServer as
 * the backend; runWork plays the system's part of meeting each queued request's delay and network.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPostPluginTest {

    /**
     * A new server and plug-in exist per test, since JUnit builds a fresh instance for each test
     * method; tearDown shuts the server down.
     */
    private final MockWebServer server = new MockWebServer();
    private final BackgroundPostPlugin plugin = new BackgroundPostPlugin();
    private Context ctx;
    private TestDriver driver;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs each worker on the calling thread, so when runWork returns the
        // upload and the record update are already done.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        driver = WorkManagerTestInitHelper.getTestDriver(ctx);
        // The plug-in gets the same application context that WorkManager was just initialised
        // with.
        plugin.setContext(ctx);
        // Paths under /ok answer 200 with a body made from the request, all others 500.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Example: /ok/1 gets 200 with body {"stored":"/ok/1"}, while /error gets 500 with
                // {"error":1}.
                if (!request.getPath().startsWith("/ok"))
                    return new MockResponse().setResponseCode(500).setBody("{\"error\":1}");
                return new MockResponse().setBody("{\"stored\":\"" + request.getPath() + "\"}");
            }
        });
        // Started before any test calls server.url to build upload addresses.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Every record is sent with Status "proc" and request data {"id":"<id>"}; the call is returned
     * so a test can check how it was resolved.
     */
    private PluginCall add(String id, String url) throws Exception {
        JSObject repair = new JSObject();
        repair.put("ReparaturID", id);
        repair.put("Status", "proc");
        repair.put("Url", url);
        repair.put("RepAppRequestData", "{\"id\":\"" + id + "\"}");
        repair.put("RepAppResponseData", "{}");
        PluginCall call = new PluginCall(new JSObject().put("repair", repair));
        plugin.addRepairToWorker(call);
        return call;
    }

    /**
     * Finds the plug-in's work by a tag equal to the worker's class name, in every state including
     * finished and failed.
     */
    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(ctx).getWorkInfosByTag(PostRepairWorker.class.getName()).get();
    }

    /**
     * Only ENQUEUED requests are released, so each call gives every pending request exactly one
     * more attempt; a request set to retry goes back to ENQUEUED for the next call.
     */
    private void runWork() throws Exception {
        for (WorkInfo info : work()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                driver.setInitialDelayMet(info.getId());
                driver.setAllConstraintsMet(info.getId());
            }
        }
    }

    /**
     * Null once the record has been removed, as the remove test expects.
     */
    private ReparaturInfo stored(String id) {
        return ReparaturInfoManager.Get().getReparaturInfoByID(ctx, id);
    }

    @Test
    public void addRepairToWorkerStoresEachAndUploadsIt() throws Exception {
        add("r1", server.url("/ok/1").toString());
        add("r2", server.url("/ok/2").toString());
        // Adding only stores and queues; nothing reaches the server until runWork.
        assertEquals(ReparaturStatus.WAITING, stored("r1").Status);
        assertEquals(ReparaturStatus.WAITING, stored("r2").Status);
        assertEquals(2, work().size());
        assertEquals(0, server.getRequestCount());

        runWork();

        assertEquals(2, server.getRequestCount());
        // The two uploads may arrive in either order, so the id is taken from the path of the
        // first one received.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        String id = request.getPath().endsWith("1") ? "r1" : "r2";
        assertEquals("{\"id\":\"" + id + "\"}", request.getBody().readUtf8());
        for (String each : new String[] { "r1", "r2" }) {
            assertEquals(ReparaturStatus.PROCESSED, stored(each).Status);
            // each.charAt(1) is '1' or '2', so r1 expects {"stored":"/ok/1"}, the body the
            // dispatcher built.
            assertEquals("{\"stored\":\"/ok/" + each.charAt(1) + "\"}", stored(each).RepAppResponseData);
        }
    }

    @Test
    public void getProcessedRepairsResolvesEveryStoredRecord() throws Exception {
        add("r1", server.url("/ok/1").toString());
        // r2's upload gets a 500, yet it must still be listed.
        add("r2", server.url("/error").toString());
        runWork();
        PluginCall call = new PluginCall(new JSObject());
        plugin.getProcessedRepairs(call);

        JSONArray repairs = call.getResolved().getJSONArray("repairs");
        assertEquals(2, repairs.length());
        // The array's order is not fixed, so r1 is picked by its id.
        JSONObject r1 = repairs.getJSONObject(0).getString("ReparaturID").equals("r1")
                ? repairs.getJSONObject(0) : repairs.getJSONObject(1);
        // The six keys are ReparaturID, Status, Url, RepAppRequestData, RepAppResponseData and
        // WorkerRunCount.
        assertEquals(6, r1.length());
        // "proc" is the short code for PROCESSED, as ReparaturInfoTest checks.
        assertEquals("proc", r1.getString("Status"));
        assertEquals(server.url("/ok/1").toString(), r1.getString("Url"));
        assertEquals("{\"id\":\"r1\"}", r1.getString("RepAppRequestData"));
        assertEquals("{\"stored\":\"/ok/1\"}", r1.getString("RepAppResponseData"));
        // A success on the first attempt leaves the failure counter at 0.
        assertEquals(0, r1.getInt("WorkerRunCount"));
    }

    @Test
    public void removeRepairFromWorkerDeletesTheRecordAndItsWorkPostsNothing() throws Exception {
        add("r1", server.url("/ok/1").toString());
        // The option is named repairId, not the record's ReparaturID.
        PluginCall call = new PluginCall(new JSObject().put("repairId", "r1"));
        plugin.removeRepairFromWorker(call);
        assertNotNull(call.getResolved());
        assertNull(stored("r1"));

        runWork();

        // The work is still queued and runs, but with no record it fails without posting.
        assertEquals(WorkInfo.State.FAILED, work().get(0).getState());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void repeatedIdIsResolvedWithoutSecondRecordOrWork() throws Exception {
        add("r1", server.url("/ok/1").toString());
        PluginCall again = add("r1", server.url("/ok/other").toString());

        assertNotNull(again.getResolved());
        assertEquals(1, work().size());
        // The second add kept neither its URL nor a second work request.
        assertEquals(server.url("/ok/1").toString(), stored("r1").Url);
        // The caller's status "proc" is ignored.
        assertEquals(ReparaturStatus.WAITING, stored("r1").Status);
    }

    @Test
    public void errorStatusUnreachableAndMalformedUrlEachFailAndRetry() throws Exception {
        add("status", server.url("/error").toString());
        // Nothing listens on port 1, so the connection is refused; "no url" cannot be used as a
        // URL at all.
        add("unreachable", "http://localhost:1/repairs");
        add("malformed", "no url");

        runWork();

        for (String id : new String[] { "status", "unreachable", "malformed" }) {
            assertEquals(id, ReparaturStatus.FAILED, stored(id).Status);
            // WorkerRunCount in the stored record counts failed attempts.
            assertEquals(id, 1, stored(id).WorkerRunCount);
            assertEquals("{}", stored(id).RepAppResponseData);
        }
        for (WorkInfo info : work()) {
            // ENQUEUED after one attempt means each request was set to retry.
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
            assertEquals(1, info.getRunAttemptCount());
        }
    }

    @Test
    public void storedCountEndsRetryingOnTheTenthFailedAttempt() throws Exception {
        add("r1", server.url("/error").toString());
        ReparaturInfo info = stored("r1");
        // Presetting the stored count to 8 spares the test eight earlier runs: the next failure
        // makes 9 and retries, and the one after makes 10 and ends as FAILED, while WorkManager's
        // own count is only 1 and then 2.
        info.WorkerRunCount = 8;
        ReparaturInfoManager.Get().storeReparaturInfo(ctx, info);

        // The ninth failed attempt still retries, though WorkManager counts its first.
        runWork();
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
        assertEquals(9, stored("r1").WorkerRunCount);

        runWork();
        assertEquals(WorkInfo.State.FAILED, work().get(0).getState());
        // Each of the two attempts posted once.
        assertEquals(2, server.getRequestCount());
    }
}

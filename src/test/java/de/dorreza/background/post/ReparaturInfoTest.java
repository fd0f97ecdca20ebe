/*
 * Checks ReparaturInfo's JSON text form: every field must survive serialize followed by
 * deSerialize, and Status is written as a short code.
 */
package de.dorreza.background.post;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ReparaturInfoTest {

    @Test
    public void serializeRoundTripsEveryFieldAndStatusByShortCode() throws Exception {
        // The codes are indexed by ordinal, so they must follow the enum's declaration order;
        // reordering ReparaturStatus breaks this table.
        String[] codes = { "udef", "init", "wait", "proc", "fail" };
        for (ReparaturStatus status : ReparaturStatus.values()) {
            ReparaturInfo info = new ReparaturInfo();
            info.Status = status;
            info.Url = "http://localhost:8080/repairs";
            info.RepAppRequestData = "{\"a\":1}";
            info.RepAppResponseData = "{\"b\":2}";
            info.WorkerRunCount = 3;

            String text = ReparaturInfo.serialize(info);
            assertEquals(codes[status.ordinal()], new JSONObject(text).getString("Status"));

            ReparaturInfo back = ReparaturInfo.deSerialize(text);
            // ReparaturID is never set here, so its default value must come back unchanged.
            assertEquals(info.ReparaturID, back.ReparaturID);
            assertEquals(status, back.Status);
            assertEquals(info.Url, back.Url);
            assertEquals(info.RepAppRequestData, back.RepAppRequestData);
            assertEquals(info.RepAppResponseData, back.RepAppResponseData);
            assertEquals(3, back.WorkerRunCount);
        }
    }

    @Test
    public void unknownStatusCodeReadsBackAsUndefined() {
        // Any code outside the five known ones, such as "done", reads back as UNDEFINED.
        assertEquals(ReparaturStatus.UNDEFINED, ReparaturInfo.deSerializeStatus("done"));
    }
}

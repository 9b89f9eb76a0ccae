/*
 * Checks that tag writes show up in the audit event listing. Each test creates a tag with a random
 * key so its events can be isolated by resourceName. Events are queried in a window from five
 * minutes ago to one minute ahead. A successful create must be listed once with the admin
 * operator, and a duplicate create must be listed as a failed event carrying the conflict's error
 * code.
 */
package com.veldevel.ocp.server.audit;

import com.veldevel.ocp.server.OcpTestBase;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;

class AuditEventControllerTest extends OcpTestBase {

    private ResultActions createTag(String key) throws Exception {
        return call(post("/api/v2/tags"), "{\"key\":\"" + key + "\",\"value\":\"v\"}");
    }

    /**
     * Filters are passed as alternating name and value pairs, so the array must have an even
     * length or the loop reads past its end.
     */
    private ResultActions events(String... filters) throws Exception {
        var request = get("/api/v2/audit/events").param("startTime", OffsetDateTime.now().minusMinutes(5).toString())
                .param("endTime", OffsetDateTime.now().plusMinutes(1).toString());
        for (int i = 0; i < filters.length; i += 2) {
            request.param(filters[i], filters[i + 1]);
        }
        return call(request);
    }

    @Test
    void tagChangeListedWithOperatorsAndModules() throws Exception {
        String key = "audit-" + UUID.randomUUID();
        createTag(key).andExpect(OK);
        // The recorded resource name joins key and value with a colon, as the expectation on
        // resourceName shows.
        events("eventType", "TAG_MANAGEMENT", "operationEvent", "CREATE_TAG", "resourceName", key,
                "eventInfo", key, "status", "SUCCESS").andExpect(data("contents", hasSize(1)))
                .andExpect(data("contents[0].operatorName", ADMIN))
                .andExpect(data("contents[0].resourceName", key + ":v"))
                .andExpect(jsonPath("$.data.contents[0].endTime").isNotEmpty());
        // Operator id -1 matches no user, so the same resource yields no rows; this shows the
        // operator filter is applied.
        events("resourceName", key, "operatorId", "-1").andExpect(data("contents", hasSize(0)));
        call(get("/api/v2/audit/events/operators"))
                .andExpect(data("contents[*].operatorName", hasItem(ADMIN)));
        call(get("/api/v2/audit/events/modules"))
                .andExpect(data("contents[*].eventType", hasItem("TAG_MANAGEMENT")));
    }

    @Test
    void failedWriteRecordedAsFailed() throws Exception {
        String key = "audit-dup-" + UUID.randomUUID();
        createTag(key).andExpect(OK);
        // The second create with the same key returns 409, and only this failed attempt matches
        // the FAILED status filter.
        createTag(key).andExpect(CONFLICT);
        events("resourceName", key, "status", "FAILED").andExpect(data("contents", hasSize(1)))
                .andExpect(data("contents[0].failedReason", containsString("TAG_ALREADY_EXISTS")));
    }
}

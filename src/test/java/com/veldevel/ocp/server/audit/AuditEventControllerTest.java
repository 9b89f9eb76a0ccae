package com.veldevel.ocp.server.audit;

import com.veldevel.ocp.server.OcpTestBase;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;

class AuditEventControllerTest extends OcpTestBase {

    private ResultActions createTag(MockHttpSession session, String key) throws Exception {
        return mvc.perform(post("/api/v2/tags").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"key\":\"" + key + "\",\"value\":\"v\"}"));
    }

    private ResultActions events(MockHttpSession session, String... filters) throws Exception {
        var request = get("/api/v2/audit/events").session(session)
                .param("startTime", OffsetDateTime.now().minusMinutes(5).toString())
                .param("endTime", OffsetDateTime.now().plusMinutes(1).toString());
        for (int i = 0; i < filters.length; i += 2) {
            request.param(filters[i], filters[i + 1]);
        }
        return mvc.perform(request);
    }

    @Test
    void tagChangeListedWithOperatorsAndModules() throws Exception {
        MockHttpSession session = adminSession();
        String key = "audit-" + UUID.randomUUID();
        createTag(session, key).andExpect(OK);
        events(session, "eventType", "TAG_MANAGEMENT", "operationEvent", "CREATE_TAG", "resourceName", key,
                "eventInfo", key, "status", "SUCCESS").andExpect(data("contents", hasSize(1)))
                .andExpect(data("contents[0].operatorName", ADMIN))
                .andExpect(data("contents[0].resourceName", key + ":v"))
                .andExpect(jsonPath("$.data.contents[0].endTime").isNotEmpty());
        events(session, "resourceName", key, "operatorId", "-1").andExpect(data("contents", hasSize(0)));
        mvc.perform(get("/api/v2/audit/events/operators").session(session))
                .andExpect(data("contents[*].operatorName", hasItem(ADMIN)));
        mvc.perform(get("/api/v2/audit/events/modules").session(session))
                .andExpect(data("contents[*].eventType", hasItem("TAG_MANAGEMENT")));
    }

    @Test
    void failedWriteRecordedAsFailed() throws Exception {
        MockHttpSession session = adminSession();
        String key = "audit-dup-" + UUID.randomUUID();
        createTag(session, key).andExpect(OK);
        createTag(session, key).andExpect(CONFLICT);
        events(session, "resourceName", key, "status", "FAILED").andExpect(data("contents", hasSize(1)))
                .andExpect(data("contents[0].failedReason", containsString("TAG_ALREADY_EXISTS")));
    }
}

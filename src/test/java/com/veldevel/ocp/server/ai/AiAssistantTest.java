/*
 * Runs four endpoint tests of the AI assistant in a fixed order against a local large-model stub
 * that is started once for the class. The tests cover model and provider setup, knowledge
 * retrieval and download, chat sessions with feedback and cleanup, and then cluster status
 * analysis. Model and provider rows are wiped before and after the class. That lets the first
 * check expect an empty system model list, and test classes sharing the Spring context see no
 * leftovers. models() leaves chat-1 and embed-1 configured for the tests that run after it.
 */
package com.veldevel.ocp.server.ai;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelProviderRepository;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelRepository;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionRepository;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.ocp.service.dataclean.TableCleaner;
import com.veldevel.stubs.llm.LargeModelStub;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

/** The AI assistant's models, knowledge, chat and the cluster status analysis, against the model stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AiAssistantTest extends ClusterTestBase {

    private static final String AI = "/api/v2/ai/assistant";
    private static final String KEY = "sk-test";
    /**
     * Shared by every test and by provider(). It is created in startModels and closed in
     * stopModels, so it lives exactly as long as the class.
     */
    private static LargeModelStub stub;
    /**
     * Id of the registered chat model, set in models() from the first entry of the create
     * response.
     */
    private static long chatModel;

    @Autowired
    private ChatSessionRepository sessionRepository;
    @Autowired
    private TableCleaner tableCleaner;

    @BeforeAll
    static void startModels(ApplicationContext context) throws Exception {
        stub = LargeModelStub.start(0, KEY);
        // Clears models left by earlier classes, so models() can expect zero effective models at
        // its start.
        forgetModels(context);
    }

    @AfterAll
    static void stopModels(ApplicationContext context) {
        stub.close();
        // Removes what this class registered so later classes on the same context start without
        // these models.
        forgetModels(context);
    }

    private static void forgetModels(ApplicationContext context) {
        context.getBean(LargeModelRepository.class).deleteAll();
        context.getBean(LargeModelProviderRepository.class).deleteAll();
    }

    @Test
    @Order(1)
    void models() throws Exception {
        call(get(AI + "/systemModels")).andExpect(data("effectiveModels", hasSize(0)));
        // JSON prefix ending right after the apiKey field name. The two checks below differ only
        // in the key appended: a wrong key must fail with a reason mentioning 401, and the stub's
        // key must pass.
        String check = "{\"baseUrl\":\"" + stub.getBaseUrl() + "\",\"name\":\"chat-1\",\"type\":\"CHAT\",\"apiKey\":";
        call(post(AI + "/checkModelConnect"), check + "\"wrong\"}").andExpect(data("passed", false))
                .andExpect(data("failedReasons[0]", containsString("401")));
        call(post(AI + "/checkModelConnect"), check + "\"" + KEY + "\"}").andExpect(data("passed", true));
        // Registers provider p1 with two models in one call. The test expects contents in request
        // order, so index 0 is chat-1 and index 1 is embed-1, both under one providerId.
        String json = text(call(post(AI + "/models"), provider("p1", "{\"name\":\"chat-1\",\"type\":\"CHAT\"},"
                + "{\"name\":\"embed-1\",\"type\":\"EMBEDDING\"}")).andExpect(data("contents", hasSize(2))));
        chatModel = ((Number) JsonPath.read(json, "$.data.contents[0].id")).longValue();
        long embedding = ((Number) JsonPath.read(json, "$.data.contents[1].id")).longValue();
        long provider = ((Number) JsonPath.read(json, "$.data.contents[0].providerId")).longValue();
        // The rename is verified through the model list, whose providerName must show the patched
        // name.
        call(patch(AI + "/providers/" + provider), "{\"name\":\"renamed\"}").andExpect(OK);
        call(get(AI + "/models").param("type", "EMBEDDING")).andExpect(data("contents", hasSize(1)))
                .andExpect(data("contents[0].providerName", "renamed"));
        // An embedding model given as chatModelId is rejected. The next call sets both roles with
        // matching types.
        call(post(AI + "/systemModels"), "{\"chatModelId\":" + embedding + "}").andExpect(BAD_REQUEST);
        task(post(AI + "/systemModels"), "{\"chatModelId\":" + chatModel + ",\"embeddingModelId\":" + embedding + "}");
        call(get(AI + "/systemModels")).andExpect(data("effectiveModels", hasSize(2)));
        // A model in use as a system model cannot be deleted. c2 under a second provider p2 is not
        // in use and deletes fine, which leaves chat-1 and embed-1 as the two listed models.
        call(delete(AI + "/models/" + chatModel)).andExpect(error("AI_MODEL_IN_USE"));
        long other = id(call(post(AI + "/models"), provider("p2", "{\"name\":\"c2\",\"type\":\"CHAT\"}")),
                "$.data.contents[0].id");
        call(delete(AI + "/models/" + other)).andExpect(OK);
        call(get(AI + "/models")).andExpect(data("contents", hasSize(2)));
    }

    @Test
    @Order(2)
    void knowledge() throws Exception {
        // The first retrieved document must be the cluster life-cycle guide; its docId then drives
        // the download from knowledge base 1.
        String json = text(call(post(AI + "/retrieve"),
                "{\"question\":\"How do I take over a cluster that already runs?\"}")
                .andExpect(data("docs[0].docName", "cluster-life-cycle.md")));
        call(get(AI + "/knowledge/1/doc/" + JsonPath.read(json, "$.data.docs[0].docId") + "/download"))
                .andExpect(content().string(containsString("taken over")));
        // A document id expected not to exist must give 404.
        call(get(AI + "/knowledge/1/doc/999999999/download")).andExpect(NOT_FOUND);
        call(post(AI + "/knowledge/triggerUploadSystemKnowledge")).andExpect(OK);
    }

    @Test
    @Order(3)
    void chat() throws Exception {
        // stream returns the raw server-sent-event text of the reply.
        String first = stream(AI + "/chat", "{\"question\":\"What does a failed task show?\"}");
        assertTrue(first.contains("FAILED"), first);
        // With (?s) the pattern matches across newlines and covers the whole text, so replaceAll
        // leaves only the digits after the event:session data line. If no such event arrives, the
        // text is left unchanged and parseLong fails the test.
        long session = Long.parseLong(first.replaceAll("(?s).*event:session\\s*data:(\\d+).*", "$1"));
        // Sending the session id continues the same session. It then holds two question-answer
        // pairs, and the qa event's id names the second one, qaList[1].
        String second = stream(AI + "/chat", "{\"sessionId\":" + session + ",\"question\":\"Can it be retried?\"}");
        long qa = Long.parseLong(second.replaceAll("(?s).*event:qa\\s*data:(\\d+).*", "$1"));
        call(get(AI + "/recentSession")).andExpect(data("id", session)).andExpect(data("qaList", hasSize(2)));
        call(get(AI + "/sessions")).andExpect(data("contents[0].id", session));
        call(post(AI + "/sessions/" + session + "/switch")).andExpect(data("qaList[1].id", qa));
        String feedback = AI + "/sessions/" + session + "/feedback";
        call(post(feedback), "{\"qaId\":" + qa + ",\"feedback\":\"LIKE\"}").andExpect(OK);
        // MAYBE is not an accepted feedback value. The next call uses a qa id expected not to
        // exist.
        call(post(feedback), "{\"qaId\":" + qa + ",\"feedback\":\"MAYBE\"}").andExpect(BAD_REQUEST);
        call(post(feedback), "{\"qaId\":999999999,\"feedback\":\"LIKE\"}").andExpect(NOT_FOUND);
        call(post(AI + "/sessions/999999999/switch")).andExpect(error("AI_CHAT_SESSION_NOT_FOUND"));
        // Backdates the session's last question by 31 days and saves it. The cleaner run that
        // follows is expected to drop the session from the list.
        sessionRepository.findById(session).ifPresent(s -> {
            s.setLastQuestionTime(OffsetDateTime.now().minusDays(31));
            sessionRepository.save(s);
        });
        tableCleaner.clean();
        call(get(AI + "/sessions")).andExpect(data("contents[*].id", not(List.of(session))));
    }

    @Test
    @Order(4)
    void analyzeClusterStatus() throws Exception {
        long id = takeOver("ai27", 27);
        // Removing each blank line plus data: prefix joins the streamed chunks. Text split across
        // events, such as Cluster ai27, can then be matched as one string.
        String answer = stream(C + "/" + id + "/status/analyze", "{}").replace("\n\ndata:", "");
        assertTrue(answer.contains("Cluster ai27") && answer.contains("RUNNING"), answer);
        call(post(C + "/999999999/status/analyze"), "{}").andExpect(NOT_FOUND);
    }

    /**
     * Builds the provider creation body with the stub's URL and key. models is spliced raw into
     * the JSON array, so callers pass comma-separated model objects.
     */
    private String provider(String name, String models) {
        return String.format("{\"providerName\":\"%s\",\"baseUrl\":\"%s\",\"apiKey\":\"%s\",\"models\":[%s]}", name,
                stub.getBaseUrl(), KEY, models);
    }
}

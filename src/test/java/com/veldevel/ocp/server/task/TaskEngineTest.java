/*
 * Submits small tasks built from TestSubtasks straight to TaskInstanceManager, then checks them
 * through the task REST endpoints. A failing subtask must leave the task FAILED with its error
 * message and log. Retrying that subtask must resume from it, and the retry must show up as an
 * audit event. Retry requests for a task that did not fail, or does not exist, must be refused.
 * Gate.open is static state shared with the subtask components, so it has to be set before the
 * task is submitted and again before the retry.
 */
package com.veldevel.ocp.server.task;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.server.OcpTestBase;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/** The task engine through TaskController. */
class TaskEngineTest extends OcpTestBase {

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Test
    void failedTaskKeepsErrorAndRetryResumesFromFailedSubtask() throws Exception {
        MockHttpSession session = adminSession();
        // Closing the gate before submit makes the second subtask throw on its first run.
        TestSubtasks.Gate.open = false;
        TaskInstance task = taskInstanceManager.submit("gated", Map.of(),
                List.of(TestSubtasks.First.class, TestSubtasks.Gate.class, TestSubtasks.Last.class));
        String failed = awaitTask(session, task.getId());
        List<String> states = JsonPath.read(failed, "$.data.subtasks[*].status");
        // First succeeded, Gate failed and Last was never started, so a failure stops the chain
        // where it happens.
        assertEquals(List.of("SUCCESSFUL", "FAILED", "PENDING"), states);
        // The task's error names the failing subtask with its message. The trail reads only
        // "first" because First was the only one to mark the context before Gate threw.
        assertThat(JsonPath.read(failed, "$.data.errorMessage"), containsString("Gate: gate closed after first"));
        assertThat(JsonPath.read(failed, "$.data.subtasks[1].log"), containsString("Gate failed"));
        call(get("/api/v2/tasks/instances").param("keyword", "gated").param("status", "FAILED"))
                .andExpect(data("contents[?(@.id == " + task.getId() + ")]", hasSize(1)));

        // The gate must be reopened before the retry, or Gate would throw again.
        TestSubtasks.Gate.open = true;
        long subtaskId = ((Number) JsonPath.read(failed, "$.data.subtasks[1].id")).longValue();
        call(post("/api/v2/tasks/instances/{id}/subtasks/{s}/retry", task.getId(), subtaskId)).andExpect(OK);
        String done = awaitTask(session, task.getId());
        List<Integer> runTimes = JsonPath.read(done, "$.data.subtasks[*].runTimes");
        // runTimes of 1, 2, 1 mean First was not rerun, Gate ran a second time and Last ran once,
        // so the retry resumes from the failed subtask.
        assertEquals(List.of(1, 2, 1), runTimes);
        assertThat(JsonPath.read(done, "$.data.subtasks[2].log"), containsString("last marked"));

        // Exactly one successful RETRY_SUBTASK audit event is expected for this task id, within a
        // time window that brackets the retry.
        call(get("/api/v2/audit/events").param("operationEvent", "RETRY_SUBTASK")
                .param("resourceName", String.valueOf(task.getId())).param("status", "SUCCESS")
                .param("startTime", OffsetDateTime.now().minusMinutes(5).toString())
                .param("endTime", OffsetDateTime.now().plusMinutes(1).toString()))
                .andExpect(data("contents", hasSize(1)));
    }

    @Test
    void onlyFailedTasksAreRetried() throws Exception {
        TaskInstance task = taskInstanceManager.submit("plain", Map.of(), List.of(TestSubtasks.First.class));
        awaitTask(adminSession(), task.getId());
        // The plain task succeeded, so batchRetry refuses it as not being in a retryable state.
        call(post("/api/v2/tasks/instances/batchRetry"), "{\"taskInstanceIdList\":[" + task.getId() + "]}")
                .andExpect(BAD_REQUEST).andExpect(error("TASK_STATE_INVALID"));
        // Long.MAX_VALUE stands for an id that no task has.
        call(post("/api/v2/tasks/instances/{id}/retry", Long.MAX_VALUE)).andExpect(NOT_FOUND);
    }
}

/*
 * Runs one operation on a peer platform as a task step. The peer id, the operation and the
 * JSON-array arguments come from the task context.
 */
package com.veldevel.ocp.ha.mc.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.ha.mc.ReplicationTaskClient;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** The peer's side of a multi-cluster operation: peerOperation with peerArgs (JSON) run on peer peerId. */
@Component
@RequiredArgsConstructor
public class PeerOperationSubtask implements Subtask {

    private final ReplicationTaskClient replicationTaskClient;
    private final ObjectMapper objectMapper;

    @Override
    public void run(TaskContext context) throws Exception {
        // The arguments are decoded as plain JSON values. On peer failure or timeout, the client's
        // exception ends run with an error; otherwise the result is only logged.
        Object result = replicationTaskClient.call(context.getLong("peerId"), context.get("peerOperation"),
                objectMapper.readValue(context.get("peerArgs"), Object[].class));
        context.log("platform {} ran {}: {}", context.get("peerId"), context.get("peerOperation"), result);
    }
}

/*
 * Carries out a call on a peer platform by writing a PENDING replication task row into that peer's
 * metadb. It then polls the row until it is SUCCESSFUL or FAILED, or until the timeout passes.
 * ReplicationTaskScheduler on the peer runs such rows and writes the JSON result back into the
 * same row.
 */
package com.veldevel.ocp.ha.mc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.connection.OcpMetadbConnectors;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Component;

/** Runs a call on a peer: writes the replication task into its metadb and polls it (bounded) for the answer. */
@Component
@RequiredArgsConstructor
public class ReplicationTaskClient {

    private final OcpClusterProperty ocpClusterProperty;
    private final ObjectMapper objectMapper;

    @Value("${ocp.multi-cluster.replication-timeout.seconds:120}")
    private int timeoutSeconds;

    public JdbcTemplate metadb(Long peerId) {
        // The peer is found by id among the configured peers. An unknown id throws
        // NoSuchElementException from orElseThrow.
        return OcpMetadbConnectors.getJdbcTemplate(ocpClusterProperty.getPeers().stream()
                .filter(p -> p.getId().equals(peerId)).findFirst().orElseThrow());
    }

    /** The JSON result of the peer's bean.method (operation) called with the args; fails with the peer's error. */
    @SneakyThrows
    public JsonNode call(Long peerId, String operation, Object... args) {
        JdbcTemplate peer = metadb(peerId);
        // The varargs become one JSON array with one element per argument, matched on the peer to
        // the method's parameters by position.
        String json = objectMapper.writeValueAsString(args);
        GeneratedKeyHolder key = new GeneratedKeyHolder();
        peer.update(c -> {
            PreparedStatement insert = c.prepareStatement("INSERT INTO ocp_replication_task (source_platform_id, "
                    + "operation, params, status, create_time) VALUES (?, ?, ?, 'PENDING', NOW())",
                    Statement.RETURN_GENERATED_KEYS);
            insert.setLong(1, ocpClusterProperty.getId());
            insert.setString(2, operation);
            insert.setString(3, json);
            return insert;
        }, key);
        Object error = "no answer within " + timeoutSeconds + " s";
        // With the default 120 s, the deadline is now plus 120000 ms, polled every 300 ms, so
        // there are at most about 400 reads.
        for (long end = System.currentTimeMillis() + timeoutSeconds * 1000L; System.currentTimeMillis() < end; ) {
            Map<String, Object> row = peer.queryForMap("SELECT status, result FROM ocp_replication_task WHERE id = ?",
                    key.getKey());
            if ("SUCCESSFUL".equals(row.get("status"))) {
                return objectMapper.readTree((String) row.get("result"));
            } else if ("FAILED".equals(row.get("status"))) {
                // A FAILED row ends the wait at once, with the peer's message as the error.
                error = row.get("result");
                break;
            }
            Thread.sleep(300);
        }
        // Reached on failure and on timeout. The status guard leaves untouched any row the peer
        // has already finished.
        peer.update("UPDATE ocp_replication_task SET status = 'CANCELED' WHERE id = ? AND status = 'PENDING'",
                key.getKey());
        throw ExceptionUtils.newException(ErrorCodes.COMMON_OPERATE_ERROR, operation + " on platform " + peerId
                + ": " + error);
    }
}

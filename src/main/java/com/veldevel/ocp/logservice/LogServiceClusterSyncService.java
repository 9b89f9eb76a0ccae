/*
 * Polls one log-service cluster's status endpoint and stores the outcome on its entity. The
 * cluster is RUNNING only when the answer's status says so, and ABNORMAL otherwise or when the
 * request fails. The sync time is set in both handled cases before the save.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/** Syncs a log-service cluster's status from its status API (GET /status: {"status": "RUNNING"|...}). */
@Slf4j
@Service
public class LogServiceClusterSyncService {

    private final LogServiceClusterRepository repository;

    private final RestClient restClient;

    public LogServiceClusterSyncService(LogServiceClusterRepository repository, RestClient.Builder builder) {
        this.repository = repository;
        // One RestClient is built from the injected builder and reused for every sync.
        this.restClient = builder.build();
    }

    /** A cluster that does not answer, or answers other than RUNNING, is ABNORMAL. */
    public void syncLogServiceCluster(Long id) {
        // An unknown id throws NoSuchElementException before any request is made.
        LogServiceClusterEntity cluster = repository.findById(id).orElseThrow();
        try {
            // A trailing slash on the endpoint is dropped, so "base/" and "base" both give
            // "base/status".
            Map<?, ?> answer = restClient.get().uri(StringUtils.removeEnd(cluster.getEndpoint(), "/") + "/status")
                    .retrieve().body(Map.class);
            // A missing status key becomes the text "null", which is not RUNNING and so marks the
            // cluster ABNORMAL.
            String status = answer == null ? null : String.valueOf(answer.get("status"));
            cluster.setStatus("RUNNING".equals(status) ? LogServiceClusterStatus.RUNNING
                    : LogServiceClusterStatus.ABNORMAL);
            cluster.setStatusMessage(status);
        } catch (RestClientException e) {
            log.warn("Log-service cluster {} not reached: {}", cluster.getName(), e.getMessage());
            cluster.setStatus(LogServiceClusterStatus.ABNORMAL);
            cluster.setStatusMessage(e.getMessage());
        }
        cluster.setSyncTime(OffsetDateTime.now());
        repository.save(cluster);
    }
}

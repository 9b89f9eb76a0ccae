/*
 * Turns a batch of audit event parameters into one JSON POST to the configured endpoint. Each
 * record holds the event's own properties plus the batch-wide status, end time and request URL.
 * The bean exists only when apsara.audit.enabled is "true". Its REST client is built once at
 * construction and reused for every call.
 */
package com.veldevel.ocp.service.audit.apsara;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

/** Sends audit events as a JSON array to the Apsara Stack log service at apsara.audit.sls-endpoint. */
@Slf4j
@Service
@ConditionalOnProperty(name = "apsara.audit.enabled", havingValue = "true")
public class AuditEventSLSService {

    private final RestClient restClient;
    private final ObjectMapper objectMapper;
    private final String endpoint;

    public AuditEventSLSService(RestClient.Builder restClientBuilder, ObjectMapper objectMapper,
            @Value("${apsara.audit.sls-endpoint}") String endpoint) {
        this.restClient = restClientBuilder.build();
        this.objectMapper = objectMapper;
        this.endpoint = endpoint;
    }

    /** Posts one log record per event. */
    public void sendSLSLog(List<CreateAuditEventParam> params, EventStatus status, OffsetDateTime endTime,
            String requestUrl) {
        List<Map<String, Object>> records = params.stream().map(param -> {
            // Jackson yields a mutable map keyed by property names, so the puts below replace the
            // event's own status and endTime with the batch values.
            Map<String, Object> record = objectMapper.convertValue(param, new TypeReference<>() {});
            record.put("status", status);
            record.put("endTime", endTime);
            record.put("requestUrl", requestUrl);
            return record;
        }).toList();
        // A non-2xx response throws, so the log line runs only after success; an empty list still
        // posts an empty JSON array.
        restClient.post().uri(endpoint).contentType(MediaType.APPLICATION_JSON).body(records).retrieve()
                .toBodilessEntity();
        log.info("sent {} audit events to SLS", records.size());
    }
}

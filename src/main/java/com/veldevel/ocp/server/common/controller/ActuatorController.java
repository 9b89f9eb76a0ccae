/*
 * Exposes Spring Boot actuator operations under a custom REST path by delegating to injected
 * actuator endpoint beans: a Prometheus text scrape, a Spring Cloud config refresh, and metric
 * name listing and lookup. Each handler forwards straight to one endpoint bean and keeps no state
 * of its own. Auditing is off for the whole class; the scrape and metric reads are marked
 * @PermitAll, while refresh requires @Admin.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.PermitAll;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.MetricsEndpoint;
import org.springframework.boot.actuate.metrics.export.prometheus.PrometheusOutputFormat;
import org.springframework.boot.actuate.metrics.export.prometheus.PrometheusScrapeEndpoint;
import org.springframework.cloud.endpoint.RefreshEndpoint;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("api/v2/actuator")
@RestController
@AuditIgnore
public class ActuatorController {

    @Autowired
    private PrometheusScrapeEndpoint prometheusScrapeEndpoint;

    @Autowired
    private RefreshEndpoint refreshEndpoint;

    @Autowired
    private MetricsEndpoint metricsEndpoint;

    @GetMapping(value = "prometheus", produces = "text/plain")
    @PermitAll
    public String prometheus() {
        // Scrapes in the Prometheus 0.0.4 text format with a null name set, so no name filter is
        // applied; the returned byte body is decoded as UTF-8 to match the text/plain response.
        return new String(prometheusScrapeEndpoint.scrape(PrometheusOutputFormat.CONTENT_TYPE_004, null).getBody(),
                StandardCharsets.UTF_8);
    }

    @PostMapping(value = "refresh", produces = "application/json")
    @Admin
    public Collection<String> refresh() {
        // Returns the keys of the configuration properties whose values changed during the
        // refresh, so an empty collection means nothing changed.
        return refreshEndpoint.refresh();
    }

    @GetMapping(value = "metrics", produces = "application/json")
    @PermitAll
    public ResponseEntity<?> metrics() {
        return ResponseEntity.ok(metricsEndpoint.listNames());
    }

    @GetMapping(value = "metrics/{requiredMetricName}", produces = "application/json")
    @PermitAll
    public ResponseEntity<?> metric(@PathVariable String requiredMetricName,
            @RequestParam(required = false) List<String> tag) {
        // An omitted tag parameter arrives as null and is replaced with an empty list, so the
        // lookup runs with no tag filters; each tag follows the actuator form name:value, e.g.
        // ?tag=area:heap.
        List<String> tags = (tag != null ? tag : Collections.emptyList());
        return ResponseEntity.ok(metricsEndpoint.metric(requiredMetricName, tags));
    }
}

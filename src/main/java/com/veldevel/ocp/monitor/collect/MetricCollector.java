/*
 * Polls, on a fixed delay, the agent of every online host for its metric samples and writes each
 * one to the MetricStore, adding the host's inner address as the host_ip label that host queries
 * filter on. Samples named with the obproxy_ prefix are skipped here. A failure on one host is
 * logged and the loop moves on to the next. A bean also registers the cleaning rule that removes
 * samples older than the preserve days from ocp_metric_sample.
 */
package com.veldevel.ocp.monitor.collect;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.service.dataclean.DataSourceType;
import com.veldevel.ocp.service.dataclean.TableCleaningDefinition;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Collects the samples the agents of the online hosts expose, each labelled with its host's address. */
@Slf4j
@Component
@RequiredArgsConstructor
public class MetricCollector {

    /**
     * Reads the sample's labels object as a flat string-to-string map.
     */
    private static final TypeReference<Map<String, String>> LABELS = new TypeReference<>() {};

    private final HostRepository hostRepository;
    private final HostAgentClient agentClient;
    private final MetricStore metricStore;
    private final ObjectMapper objectMapper;

    /**
     * Both the first delay and the gap come from the same property (15 seconds by default); a
     * fixed delay starts the next round only after this one ends, so rounds never overlap.
     */
    @Scheduled(initialDelayString = "${ocp.monitor.collect.interval.seconds:15}",
            fixedDelayString = "${ocp.monitor.collect.interval.seconds:15}", timeUnit = TimeUnit.SECONDS)
    public void collect() {
        // One timestamp for the whole round, so all samples of a round share a collect time and a
        // rate compares two rounds.
        OffsetDateTime now = OffsetDateTime.now();
        for (HostEntity host : hostRepository.findAll()) {
            if (host.getStatus() != HostStatus.ONLINE) {
                continue;
            }
            // The try is per host: a failing agent or bad sample loses only the rest of that
            // host's round.
            try {
                for (JsonNode sample : agentClient.get(host.getInnerIpAddress(), "metrics")) {
                    if (sample.path("name").asText().startsWith("obproxy_")) {
                        continue; // ObproxySchedules collects the proxies' samples, labelled with their cluster
                    }
                    // Copied into a HashMap so that host_ip can be added.
                    Map<String, String> labels = new HashMap<>(objectMapper.convertValue(sample.path("labels"),
                            LABELS));
                    // Overwrites any host_ip label the agent sent, so the label always names the
                    // polled host.
                    labels.put("host_ip", host.getInnerIpAddress());
                    // A sample without a value is stored as 0.0, since a missing node reads as
                    // 0.0.
                    metricStore.save(host.getId(), sample.path("name").asText(), labels,
                            sample.path("value").asDouble(), now);
                }
            } catch (RuntimeException e) {
                log.warn("Metrics of host {} not collected: {}", host.getInnerIpAddress(), e.getMessage());
            }
        }
    }

    /** Samples are kept for the preserve days. */
    @Bean
    public TableCleaningDefinition cleanMetricSamples(@Value("${ocp.monitor.sample.preserve.days:7}") int days) {
        // The condition deletes every row whose collect time is at least the given number of days
        // old; the value is formatted as an integer.
        return TableCleaningDefinition.builder().tableName("ocp_metric_sample").dataSourceType(DataSourceType.MONITOR)
                .condition(String.format("collect_time <= date_sub(now(), interval %d day)", days)).priority(0)
                .build();
    }
}

/*
 * At startup, reads the bundled monitor-items.json and saves each collect item and metric item
 * whose name or metric key is not yet in the metadb. Existing rows are left untouched even when
 * the file's version differs, so the seeding adds items but never updates them. Every seeded row
 * is marked SYSTEM and stamped with the current time; metric items are also set to template
 * expressions and the NORMAL type, which the cluster overview query selects.
 */
package com.veldevel.ocp.monitor.collect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/** Adds at start the shipped collect and metric items (monitor/monitor-items.json) that the metadb lacks. */
@Slf4j
@Component
@RequiredArgsConstructor
public class MonitorItemSeeder {

    private final MonitorCollectItemRepository collectItemRepository;
    private final MonitorMetricItemRepository metricItemRepository;
    private final ObjectMapper objectMapper;

    @PostConstruct
    public void seed() throws IOException {
        JsonNode items;
        // The stream is closed before any row is saved, once the whole file is parsed.
        try (InputStream in = getClass().getResourceAsStream("/monitor/monitor-items.json")) {
            items = objectMapper.readTree(in);
        }
        // A missing collectItems or metricItems array reads as a missing node with no elements, so
        // that section is skipped.
        for (JsonNode node : items.path("collectItems")) {
            // Existence is checked by name only; an item already present keeps its stored fields.
            if (collectItemRepository.findByName(node.path("name").asText()).isEmpty()) {
                MonitorCollectItemEntity item = objectMapper.treeToValue(node, MonitorCollectItemEntity.class);
                // The type from the file is replaced, so every seeded collect item is SYSTEM.
                item.setType(MonitorItemType.SYSTEM);
                item.setGmtModified(OffsetDateTime.now());
                collectItemRepository.save(item);
            }
        }
        for (JsonNode node : items.path("metricItems")) {
            if (metricItemRepository.findByMetric(node.path("metric").asText()).isEmpty()) {
                MonitorMetricItemEntity item = objectMapper.treeToValue(node, MonitorMetricItemEntity.class);
                item.setType(MonitorItemType.SYSTEM);
                // Overrides the file's values: seeded metric items are always TEMPLATE mode and
                // NORMAL type.
                item.setExprMode(MetricItemExprMode.TEMPLATE);
                item.setMetricType(MetricType.NORMAL);
                item.setGmtModified(OffsetDateTime.now());
                metricItemRepository.save(item);
                log.info("Seeded metric item {}", item.getMetric());
            }
        }
    }
}

/*
 * Writes collected samples to the monitordb with their labels as JSON, and reads them back grouped
 * by series, newest first, either within the freshness window or within a given range. evaluate
 * joins this store to MetricExpression: it first parses the expression to learn which series to
 * load, reads their fresh samples in one query, then evaluates the expression over them for the
 * caller's label filter. The newest-first order is what lets the expression take the first sample
 * of a set as current and the first two for a rate.
 */
package com.veldevel.ocp.monitor.collect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.monitordb.repo.monitor.MetricSampleEntity;
import com.veldevel.ocp.core.monitordb.repo.monitor.MetricSampleRepository;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** The collected samples in the monitordb, read back as the recent values of series. */
@Component
public class MetricStore {

    private static final TypeReference<Map<String, String>> LABELS = new TypeReference<>() {};

    @Autowired
    private MetricSampleRepository repository;
    @Autowired
    private ObjectMapper objectMapper;
    /**
     * Samples older than this many seconds (300 by default) are left out of every realtime
     * evaluation.
     */
    @Value("${ocp.monitor.sample.fresh-seconds:300}")
    private long freshSeconds;

    @SneakyThrows(JsonProcessingException.class)
    public void save(Long hostId, String series, Map<String, String> labels, double value, OffsetDateTime time) {
        MetricSampleEntity sample = new MetricSampleEntity();
        sample.setHostId(hostId);
        sample.setSeries(series);
        // A TreeMap sorts the keys, so equal label sets are stored as equal JSON strings.
        sample.setLabels(objectMapper.writeValueAsString(new TreeMap<>(labels)));
        sample.setValue(value);
        sample.setCollectTime(time);
        repository.save(sample);
    }

    /** The fresh samples of the series, newest first, by series. */
    public Map<String, List<MetricExpression.Sample>> recent(Collection<String> series) {
        // The query is ordered by collect time descending, and grouping keeps that order within
        // each series; a series with no fresh sample has no key in the map.
        return repository.findBySeriesInAndCollectTimeAfterOrderByCollectTimeDesc(series,
                OffsetDateTime.now().minusSeconds(freshSeconds)).stream().collect(Collectors.groupingBy(
                        MetricSampleEntity::getSeries, Collectors.mapping(this::toSample, Collectors.toList())));
    }

    /** The samples of the series collected in the time range, newest first, by series. */
    public Map<String, List<MetricExpression.Sample>> range(Collection<String> series, OffsetDateTime start,
            OffsetDateTime end) {
        // Same grouping and order as recent, over an explicit time range instead of the freshness
        // window.
        return repository.findBySeriesInAndCollectTimeBetweenOrderByCollectTimeDesc(series, start, end).stream()
                .collect(Collectors.groupingBy(MetricSampleEntity::getSeries, Collectors.mapping(this::toSample,
                        Collectors.toList())));
    }

    /** The value of the expression on the fresh samples, for the filter's labels; null without data. */
    public Double evaluate(String expr, Map<String, String> filter) {
        // The expression is parsed twice: once for its series names, then again to evaluate; a
        // syntax error throws at the first parse, before any read.
        Map<String, List<MetricExpression.Sample>> recent = recent(MetricExpression.seriesOf(expr));
        // A series absent from the read maps to an empty list, so the expression yields null for
        // it rather than failing.
        return MetricExpression.evaluate(expr, name -> recent.getOrDefault(name, List.of()), filter);
    }

    public boolean hasSeries(String prefix) {
        return repository.existsBySeriesStartingWith(prefix);
    }

    @SneakyThrows(JsonProcessingException.class)
    private MetricExpression.Sample toSample(MetricSampleEntity entity) {
        // Labels are parsed back from JSON into a map, so a sample's label set compares by content
        // when the expression groups samples.
        return new MetricExpression.Sample(objectMapper.readValue(entity.getLabels(), LABELS), entity.getValue(),
                entity.getCollectTime());
    }
}

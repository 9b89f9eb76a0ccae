/*
 * Stores monitor charts through the visualization repository. Create and update both go through
 * save, which checks the metric keys with MonitorDashboardServiceImpl.checkMetrics before copying
 * the param into the entity. toModel splits the stored key string back into a list. Queries build
 * a probe entity from the param and match it by example.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorVisualizationEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorVisualizationRepository;
import com.veldevel.ocp.monitor.model.metric.MonitorVisualization;
import com.veldevel.ocp.monitor.param.MonitorVisualizationParam;
import com.veldevel.ocp.monitor.param.QueryMonitorVisualizationsParam;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** Charts in the metadb, their metrics checked against the metric items and kept as comma-separated keys. */
@Service
@RequiredArgsConstructor
public class MonitorVisualizationServiceImpl implements MonitorVisualizationService {

    private final MonitorVisualizationRepository visualizationRepository;
    private final MonitorMetricItemRepository metricItemRepository;

    @Override
    public Page<MonitorVisualization> queryMonitorVisualizations(QueryMonitorVisualizationsParam param,
            Pageable pageable) {
        MonitorVisualizationEntity probe = new MonitorVisualizationEntity();
        // ExampleMatcher.matching ignores null probe properties, so fields the param leaves null
        // do not filter.
        BeanUtils.copyProperties(param, probe);
        return visualizationRepository.findAll(Example.of(probe, ExampleMatcher.matching()
                .withMatcher("name", matcher -> matcher.contains())), pageable).map(this::toModel);
    }

    @Override
    public MonitorVisualization createMonitorVisualization(MonitorVisualizationParam param) {
        return save(new MonitorVisualizationEntity(), param);
    }

    @Override
    public MonitorVisualization updateMonitorVisualization(MonitorVisualizationParam param) {
        return save(find(param.getId()), param);
    }

    @Override
    public void deleteMonitorVisualizations(Long id) {
        visualizationRepository.delete(find(id));
    }

    /** Saves the chart with the param's fields; CUSTOM unless the type is given. */
    private MonitorVisualization save(MonitorVisualizationEntity entity, MonitorVisualizationParam param) {
        // Checked first, so a refused param leaves the entity unchanged.
        MonitorDashboardServiceImpl.checkMetrics(metricItemRepository, param.getMetrics());
        // id is left out so update keeps the found id; metrics is a list in the param and a string
        // in the entity, so it is set separately.
        BeanUtils.copyProperties(param, entity, "id", "metrics");
        entity.setType(ObjectUtils.defaultIfNull(param.getType(), MonitorItemType.CUSTOM));
        // Metrics a and b are stored as a,b; toModel splits them back.
        entity.setMetrics(String.join(",", param.getMetrics()));
        entity.setGmtModified(OffsetDateTime.now());
        return toModel(visualizationRepository.save(entity));
    }

    private MonitorVisualizationEntity find(Long id) {
        // A null id looks up -1, so it ends in NotFoundException instead of the repository
        // refusing a null id.
        return visualizationRepository.findById(id == null ? -1 : id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "visualization " + id));
    }

    private MonitorVisualization toModel(MonitorVisualizationEntity entity) {
        MonitorVisualization visualization = new MonitorVisualization();
        BeanUtils.copyProperties(entity, visualization, "metrics");
        // Splits on commas, the inverse of the join in save.
        visualization.setMetrics(List.of(entity.getMetrics().split(",")));
        return visualization;
    }
}

package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MonitorVisualization;
import com.veldevel.ocp.monitor.param.MonitorVisualizationParam;
import com.veldevel.ocp.monitor.param.QueryMonitorVisualizationsParam;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** Placeholder, replaced at merge. */
@Service
public class MonitorVisualizationServiceImpl implements MonitorVisualizationService {

    @Override
    public Page<MonitorVisualization> queryMonitorVisualizations(QueryMonitorVisualizationsParam param,
            Pageable pageable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MonitorVisualization createMonitorVisualization(MonitorVisualizationParam param) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MonitorVisualization updateMonitorVisualization(MonitorVisualizationParam param) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteMonitorVisualizations(Long id) {
        throw new UnsupportedOperationException();
    }
}

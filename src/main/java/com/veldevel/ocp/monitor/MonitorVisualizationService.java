/*
 * Declares chart operations: a filtered page, create, update of the chart whose id the param
 * carries, and delete by id.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MonitorVisualization;
import com.veldevel.ocp.monitor.param.MonitorVisualizationParam;
import com.veldevel.ocp.monitor.param.QueryMonitorVisualizationsParam;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface MonitorVisualizationService {

    /**
     * Name is matched as a substring, the other given fields exactly.
     */
    Page<MonitorVisualization> queryMonitorVisualizations(QueryMonitorVisualizationsParam param, Pageable pageable);

    MonitorVisualization createMonitorVisualization(MonitorVisualizationParam param);

    MonitorVisualization updateMonitorVisualization(MonitorVisualizationParam param);

    void deleteMonitorVisualizations(Long id);
}

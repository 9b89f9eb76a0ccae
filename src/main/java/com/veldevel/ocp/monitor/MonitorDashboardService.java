/*
 * Declares the dashboard operations. It covers metric item metadata by scope and type; create,
 * update, page, read, delete and reorder by numeric id; export by the dashboard's uid; and import
 * of an uploaded JSON file, which answers with the new dashboard's id.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.monitor.model.dashboard.DashboardMetricMeta;
import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboard;
import com.veldevel.ocp.monitor.param.MonitorDashboardParam;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

/** Monitor dashboards: their panels of metric items, their order, and their export and import as files. */
public interface MonitorDashboardService {

    List<DashboardMetricMeta> listMetricMetas(MetricScope scope, MetricType type);

    MonitorDashboard createMonitorDashboards(MonitorDashboardParam param);

    MonitorDashboard updateMonitorDashboards(Long id, MonitorDashboardParam param);

    List<MonitorDashboard> queryMonitorDashboards(Pageable pageable);

    MonitorDashboard queryMonitorDashboard(Long id);

    void deleteMonitorDashboards(Long id);

    /**
     * newPos is the zero-based place among all dashboards.
     */
    MonitorDashboard moveMonitorDashboards(Long id, Integer newPos);

    Resource exportOcpDashboard(String uid);

    Resource exportGrafanaDashboard(String uid);

    /**
     * Accepts either of the two export formats.
     */
    Long importDashboardJson(MultipartFile file);
}

/*
 * Exposes monitor dashboard management as REST endpoints under /api/v2/monitor/dashboards. Each
 * handler passes its bound and validated request values straight to the injected
 * MonitorDashboardService and wraps the result with ResponseBuilder as a single, iterable or
 * no-data response. The class-level AuditResource tags every endpoint with the dashboard
 * management event and resource types, and each handler also carries InnerEvaluate. The only state
 * is the service reference, so handlers are independent and need no call order.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.monitor.MonitorDashboardService;
import com.veldevel.ocp.monitor.model.dashboard.DashboardMetricMeta;
import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboard;
import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboardType;
import com.veldevel.ocp.monitor.param.MonitorDashboardParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 监控仪表盘
 */
@Slf4j
@RestController
@RequestMapping("/api/v2")
@Tag(name = "Monitor Dashboard Service", description = "OCP 监控大盘服务")
@AuditResource(eventType = EventType.MONITOR_DASHBOARD_MANAGEMENT, resourceType = ResourceType.MONITOR_DASHBOARD)
public class MonitorDashboardsController {

    /**
     * Sole collaborator: every handler delegates to it, so business rules, persistence and errors
     * come from this service rather than from the controller.
     */
    @Autowired
    private MonitorDashboardService monitorDashboardService;

    /**
     * type falls back to NORMAL when the request omits it, but scope is required, so a request
     * without scope fails binding before the service is reached; an unknown enum name fails
     * conversion the same way.
     */
    @ApiOperation(summary = "获取大盘监控指标元数据", description = "获取大盘监控指标元数据")
    @GetMapping(value = "/monitor/dashboards/metricMeta", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<DashboardMetricMeta> listMetricMetas(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE,
                    sort = "id", direction = Sort.Direction.ASC) Pageable pageable,
            @Parameter(description = "type") @Valid @RequestParam(value = "type",
                    defaultValue = "NORMAL") MetricType type,
            @Parameter(description = "scope") @Valid @RequestParam(value = "scope") MetricScope scope) {
        // The service receives scope and type, in that order, and its result is wrapped as an
        // iterable response.
        return ResponseBuilder.iterable(monitorDashboardService.listMetricMetas(scope, type));
    }

    /**
     * Valid runs bean validation on the MonitorDashboardParam body before the handler executes, so
     * a rejected body never reaches createMonitorDashboards.
     */
    @ApiOperation(summary = "新建监控仪表盘", description = "新建监控仪表盘")
    @PostMapping(value = "/monitor/dashboards", produces = {"application/json"}, consumes = {"application/json"})
    @InnerEvaluate
    public SuccessResponse<MonitorDashboard> createMonitorDashboards(
            @Parameter(description = "新建监控仪表盘传参", required = true)
            @Valid @RequestBody MonitorDashboardParam param) {
        return ResponseBuilder.single(monitorDashboardService.createMonitorDashboards(param));
    }

    /**
     * The digits-only pattern on id means a path such as /monitor/dashboards/abc does not match
     * this PUT route at all, rather than failing Long conversion.
     */
    @ApiOperation(summary = "更新监控仪表盘", description = "更新监控仪表盘")
    @PutMapping(value = "/monitor/dashboards/{id:[\\d]+}", produces = {"application/json"}, consumes = {
            "application/json"})
    @InnerEvaluate
    public SuccessResponse<MonitorDashboard> updateMonitorDashboards(
            @Parameter(description = "监控仪表盘 id") @PathVariable Long id,
            @Parameter(description = "更新监控仪表盘传参", required = true)
            @Valid @RequestBody MonitorDashboardParam param) {
        return ResponseBuilder.single(monitorDashboardService.updateMonitorDashboards(id, param));
    }

    /**
     * The default Pageable has size Integer.MAX_VALUE and sorts by the order property, so a
     * request without page, size or sort parameters gets every dashboard in one page in that
     * order; explicit parameters override these defaults.
     */
    @ApiOperation(summary = "获取监控仪表盘列表", description = "获取监控仪表盘列表")
    @GetMapping(value = "/monitor/dashboards", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<MonitorDashboard> queryMonitorDashboards(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "order") Pageable pageable) {
        return ResponseBuilder.iterable(monitorDashboardService.queryMonitorDashboards(pageable));
    }

    /**
     * The digits-only id pattern keeps literal paths such as /monitor/dashboards/export and
     * /monitor/dashboards/metricMeta from being captured as an id by this GET mapping.
     */
    @ApiOperation(summary = "获取单个监控仪表盘", description = "获取单个监控仪表盘")
    @GetMapping(value = "/monitor/dashboards/{id:[\\d]+}", produces = {"application/json"})
    @InnerEvaluate
    public SuccessResponse<MonitorDashboard> queryMonitorDashboard(
            @Parameter(description = "监控仪表盘 id") @PathVariable Long id) {
        return ResponseBuilder.single(monitorDashboardService.queryMonitorDashboard(id));
    }

    @ApiOperation(summary = "删除监控仪表盘", description = "删除监控仪表盘")
    @DeleteMapping("/monitor/dashboards/{id:[\\d]+}")
    @InnerEvaluate
    public NoDataResponse deleteMonitorDashboards(@Parameter(description = "监控仪表盘 id") @PathVariable Long id) {
        // An exception from the service propagates, so the empty success response is built only
        // once deletion returns normally.
        monitorDashboardService.deleteMonitorDashboards(id);
        return ResponseBuilder.noData();
    }

    /**
     * newPos is a required query parameter and no body is read; the service gets the dashboard id
     * and target position and returns the dashboard it reports.
     */
    @ApiOperation(summary = "移动监控仪表盘", description = "移动监控仪表盘")
    @PutMapping(value = "/monitor/dashboards/{id:[\\d]+}/move", produces = {"application/json"})
    @InnerEvaluate
    public SuccessResponse<MonitorDashboard> moveMonitorDashboards(
            @Parameter(description = "监控仪表盘 id") @PathVariable Long id,
            @Parameter(description = "监控仪表盘移动位置") @Valid @RequestParam(value = "newPos") Integer newPos) {
        return ResponseBuilder.single(monitorDashboardService.moveMonitorDashboards(id, newPos));
    }

    /**
     * Export is keyed by uid rather than numeric id, and type selects which service exporter
     * builds the file.
     */
    @ApiOperation(summary = "导出监控仪表盘", description = "导出监控仪表盘")
    @GetMapping("/monitor/dashboards/export")
    @InnerEvaluate
    public ResponseEntity<Resource> exportDashboardJson(
            @Parameter(description = "监控仪表盘 uid") @RequestParam(value = "uid") String uid,
            @Parameter(description = "导出类型") @RequestParam(value = "type") MonitorDashboardType type) {

        // Starts as null, so a type that is neither GRAFANA nor OCP still yields a 200 response
        // but with no body.
        Resource resource = null;
        if (MonitorDashboardType.GRAFANA.equals(type)) {
            resource = monitorDashboardService.exportGrafanaDashboard(uid);
        } else if (MonitorDashboardType.OCP.equals(type)) {
            resource = monitorDashboardService.exportOcpDashboard(uid);
        }

        // Octet-stream with an attachment Content-Disposition makes clients save the file; the
        // name joins the type's value, a hyphen and the uid, so a type with value v and uid abc
        // gives v-abc.json.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename=" + type.getValue() + "-" + uid + ".json")
                .body(resource);
    }

    @ApiOperation(summary = "导入监控仪表盘", description = "导入监控仪表盘")
    @PostMapping(value = "/monitor/dashboards/import")
    @InnerEvaluate
    public SuccessResponse<Long> importDashboardJson(
            @Parameter(description = "导入 json 文件") @RequestPart MultipartFile file) {
        // The multipart part must be named file, taken from the parameter name, and the whole
        // upload goes to the service, whose Long result is returned.
        return ResponseBuilder.single(monitorDashboardService.importDashboardJson(file));
    }

}

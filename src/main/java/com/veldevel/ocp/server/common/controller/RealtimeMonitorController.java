/*
 * Serves read-only realtime monitoring data for an OB cluster and for its servers, proxy clusters,
 * proxy servers, tenants, units and hosts, along with metric metadata, a metrics overview and an
 * alarm overview. Each handler only binds path and query parameters, hands them to
 * MetricMetaService or RealtimeMetricService, and wraps the result with ResponseBuilder as a
 * single or paginated response. The controller keeps no state beyond the two injected services, so
 * the handlers can be called in any order. Every list handler defaults to one page of
 * Integer.MAX_VALUE items sorted by id ascending, so a client that sends no paging parameters gets
 * all rows in a single page.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.monitor.MetricMetaService;
import com.veldevel.ocp.monitor.RealtimeMetricService;
import com.veldevel.ocp.monitor.model.RealtimeMonitorMeta;
import com.veldevel.ocp.monitor.model.realtime.AlarmOverview;
import com.veldevel.ocp.monitor.model.realtime.HostMetrics;
import com.veldevel.ocp.monitor.model.realtime.MetricsOverview;
import com.veldevel.ocp.monitor.model.realtime.ObClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObTenantMetrics;
import com.veldevel.ocp.monitor.model.realtime.UnitMetrics;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each handler's relative path is appended to this prefix, so /ob/clusters/{id}/hosts is served at
 * api/v2/monitor/realtime/ob/clusters/{id}/hosts.
 */
@RequestMapping(value = "api/v2/monitor/realtime")
@Slf4j
@RestController
@Tag(name = "Realtime Monitor", description = "OCP 实时监控服务")
@AuditIgnore
public class RealtimeMonitorController {

    /**
     * Used only by listMetricMetas, to list the metric definitions that the query endpoints can
     * ask for.
     */
    @Autowired
    private MetricMetaService metricMetaService;

    /**
     * Answers every handler except listMetricMetas: per-object metric queries, the metrics
     * overview and the alarm overview.
     */
    @Autowired
    private RealtimeMetricService realtimeMetricService;

    @Published(since = "4.4.0")
    @GetMapping(value = "/metricMetas", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public PaginatedResponse<RealtimeMonitorMeta> listMetricMetas(
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Direction.ASC)
            Pageable pageable,
        @Valid @RequestParam(value = "scopes", required = false) String scopes,
        @Parameter(description = "clusterId") @Valid @RequestParam(value = "clusterId", required = false) Long clusterId) {
        // scopes, clusterId and pageable are passed through unchanged, so how a null filter
        // narrows the list is decided by the service.
        return ResponseBuilder.paginated(metricMetaService.listMetricMetasForRealtimeMonitor(scopes, clusterId,
            pageable));
    }

    /**
     * The {id:[\\d]+} pattern matches only digit strings, so a non-numeric cluster id never
     * reaches this handler. metrics is required, and a request without it is rejected during
     * binding before the handler runs.
     */
    @Published(since = "4.4.0")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<ObClusterMetrics> queryObClusterMetrics(
        @Parameter(description = "集群 ID", required = true) @PathVariable(value = "id") Long id,
        @Parameter(description = "metrics") @Valid @RequestParam(value = "metrics") String metrics) {
        // The service returns one ObClusterMetrics object for the whole cluster, which is wrapped
        // as a single, non-paginated response.
        return ResponseBuilder.single(realtimeMetricService.queryObClusterMetrics(id, metrics));
    }

    /**
     * The optional list parameters accept repeated or comma-separated values, so serverIdList=1,2
     * binds to [1, 2]. Each status value must match an ObServerStatus constant name, or binding
     * fails. An omitted list arrives as null.
     */
    @Published(since = "4.4.0")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/servers", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public PaginatedResponse<ObServerMetrics> queryObServerMetrics(
        @Parameter(description = "集群 ID", required = true) @PathVariable(value = "id") Long id,
        @Parameter(description = "metrics") @Valid @RequestParam(value = "metrics") String metrics,
        @Parameter(description = "Ob server id 列表，不传代表 all") @RequestParam(value = "serverIdList",
            required = false) List<Long> serverIdList,
        @Parameter(description = "status") @Valid @RequestParam(value = "status", required = false)
            List<ObServerStatus> statusList,
        @Parameter(description = "status") @Valid @RequestParam(value = "zoneNameList", required = false)
            List<String> zoneNameList,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Direction.ASC)
            Pageable pageable) {
        // The service receives id, metrics, serverIdList, statusList, zoneNameList and then
        // pageable, which is a different order from the handler's own parameters, so check
        // positions when adding a filter.
        return ResponseBuilder.paginated(realtimeMetricService.queryObServerMetrics(id, metrics, serverIdList,
            statusList, zoneNameList, pageable));
    }

    /**
     * Lists the proxy clusters attached to the given OB cluster. Status values bind to
     * ObproxyClusterStatus constants.
     */
    @Published(since = "4.4.0")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/obproxyClusters", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public PaginatedResponse<ObProxyClusterMetrics> queryObProxyClusterMetrics(
        @Parameter(description = "集群 ID", required = true) @PathVariable(value = "id") Long id,
        @Parameter(description = "metrics") @Valid @RequestParam(value = "metrics") String metrics,
        @Parameter(description = "status") @Valid @RequestParam(value = "status", required = false)
            List<ObproxyClusterStatus> statusList,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Direction.ASC)
            Pageable pageable) {
        // There is no id-list filter here, only status, so the service filters by status alone and
        // pages the result.
        return ResponseBuilder.paginated(realtimeMetricService.queryObProxyClusterMetrics(id, metrics, statusList,
            pageable));
    }

    /**
     * Two digit-only path variables are used: the OB cluster id and the proxy cluster id under it.
     */
    @Published(since = "4.4.0")
    @GetMapping(
        value = "/ob/clusters/{id:[\\d]+}/obproxy/clusters/{obproxyClusterId:[\\d]+}/servers",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public PaginatedResponse<ObProxyServerMetrics> queryObProxyServerMetrics(
        @Parameter(description = "集群 ID", required = true) @PathVariable(value = "id") Long id,
        @Parameter(description = "Obproxy 集群 ID", required = true) @PathVariable(value = "obproxyClusterId")
            Long obproxyClusterId,
        @Parameter(description = "metrics") @Valid @RequestParam(value = "metrics") String metrics,
        @Parameter(description = "Obproxy server id 列表，不传代表 all") @RequestParam(value = "serverIdList",
            required = false) List<Long> serverIdList,
        @Parameter(description = "status") @Valid @RequestParam(value = "status", required = false)
            List<ObproxyServerStatus> statusList,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Direction.ASC)
            Pageable pageable) {
        // The service takes metrics before obproxyClusterId, which is the reverse of the order in
        // the path, so swapping the two Long arguments by mistake would still compile.
        return ResponseBuilder.paginated(realtimeMetricService.queryObProxyServerMetrics(id, metrics, obproxyClusterId,
            serverIdList, statusList, pageable));
    }

    /**
     * Lists the tenants of the cluster. The optional tenantIdList and status filters bind the same
     * way as the server filters, with status values taken from TenantStatus.
     */
    @Published(since = "4.4.0")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public PaginatedResponse<ObTenantMetrics> queryObTenantMetrics(
        @Parameter(description = "集群 ID", required = true) @PathVariable(value = "id") Long id,
        @Parameter(description = "metrics") @Valid @RequestParam(value = "metrics") String metrics,
        @Parameter(description = "租户 id 列表，不传代表 all") @RequestParam(value = "tenantIdList",
            required = false) List<Long> tenantIdList,
        @Parameter(description = "status") @Valid @RequestParam(value = "status", required = false)
            List<TenantStatus> statusList,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Direction.ASC)
            Pageable pageable) {
        // id, metrics, tenantIdList, statusList and pageable are forwarded in that order.
        return ResponseBuilder.paginated(realtimeMetricService.queryObTenantMetrics(id, metrics, tenantIdList,
            statusList, pageable));
    }

    /**
     * Lists the units of one tenant in the cluster. tenantId comes from the path and is limited to
     * digits, and unitIdList optionally narrows the result.
     */
    @Published(since = "4.4.0")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/units",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public PaginatedResponse<UnitMetrics> queryUnitMetrics(
        @Parameter(description = "集群 ID", required = true) @PathVariable(value = "id") Long id,
        @Parameter(description = "租户 id") @PathVariable(value = "tenantId") Long tenantId,
        @Parameter(description = "Unit id 列表，不传代表 all") @RequestParam(value = "unitIdList",
                required = false) List<Long> unitIdList,
        @Parameter(description = "metrics") @Valid @RequestParam(value = "metrics") String metrics,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Direction.ASC)
                Pageable pageable) {
        // Here the service takes the unit ids before metrics, unlike the other query methods,
        // where metrics comes right after the cluster id.
        return ResponseBuilder.paginated(realtimeMetricService.queryUnitMetrics(id, tenantId, unitIdList,
                metrics, pageable));
    }

    /**
     * serviceType has no required=false and no default, so a request without it, or with a value
     * that is not a HostServiceType constant, is rejected during binding. hostIdList, zoneNameList
     * and status are optional.
     */
    @Published(since = "4.4.0")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/hosts", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public PaginatedResponse<HostMetrics> queryHostMetrics(
        @Parameter(description = "集群 ID", required = true) @PathVariable(value = "id") Long id,
        @Parameter(description = "metrics") @Valid @RequestParam(value = "metrics") String metrics,
        @RequestParam(value = "serviceType") HostServiceType serviceType,
        @Parameter(description = "主机 id 列表") @RequestParam(value = "hostIdList", required = false) List<Long> hostIdList,
        @Parameter(description = "zone 名称列表，仅当 serviceType 为 OB_CLUSTER 时生效") @RequestParam(value = "zoneNameList", required = false) List<String> zoneNameList,
        @RequestParam(value = "status", required = false) List<HostStatus> statusList,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Direction.ASC)
            Pageable pageable) {
        // All seven arguments are forwarded, including zoneNameList, whatever serviceType is, so
        // the service decides when the zone filter applies.
        return ResponseBuilder.paginated(
            realtimeMetricService.queryHostMetrics(id, metrics, serviceType, hostIdList, zoneNameList, statusList, pageable));
    }

    /**
     * Takes only the cluster id. Unlike the other queries there is no metrics selection, so the
     * service chooses what the overview contains.
     */
    @Published(since = "4.4.0")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/overview", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<MetricsOverview> queryObClusterMetricsOverview(
        @Parameter(description = "集群 ID", required = true) @PathVariable(value = "id") Long id) {
        // Wrapped as a single MetricsOverview, not as a page.
        return ResponseBuilder.single(realtimeMetricService.queryMetricOverviews(id));
    }


    /**
     * Returns one alarm summary for the cluster, keyed only by its id.
     */
    @Published(since = "4.4.0")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/alarmOverview", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<AlarmOverview> queryAlarmOverviews(
        @Parameter(description = "集群 ID", required = true) @PathVariable(value = "id") Long id) {
        // The AlarmOverview from the service is wrapped as a single response.
        return ResponseBuilder.single(realtimeMetricService.queryAlarmOverviews(id));
    }

}

/*
 * Exposes REST endpoints under /api/v2 for the resource settings, unit and replica views, resource
 * trends and trend events of a cluster, and for the resource trends, top ranking, table capacity
 * and sub-level names of a tenant. Each handler binds path and query values, checks a read or
 * update permit through @PreAuthorize, and hands the values to one of four injected services.
 * Cluster trend and event handlers pass the raw query strings to the service. Tenant metric
 * handlers first assemble a MetricQueryParams from those strings. Every result is wrapped by
 * ResponseBuilder as a single or an iterable response.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.openapi.Dedicated;
import com.veldevel.ocp.core.openapi.DedicatedTo;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.monitor.model.chart.BarChart;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryStringParams;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEvent;
import com.veldevel.ocp.obops.cluster.model.DatabaseTablesCapacityInfo;
import com.veldevel.ocp.obops.resource.ClusterResourceService;
import com.veldevel.ocp.obops.resource.ClusterResourceTrendService;
import com.veldevel.ocp.obops.resource.ClusterResourceViewService;
import com.veldevel.ocp.obops.resource.TenantResourceTrendService;
import com.veldevel.ocp.obops.resource.model.ClusterReplicaView;
import com.veldevel.ocp.obops.resource.model.ClusterResourceSettings;
import com.veldevel.ocp.obops.resource.model.ClusterUnitView;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v2")
@Slf4j
@Tag(name = "OceanBase Resource", description = "OceanBase 资源管理")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
public class ObResourceController {

    /**
     * Backs reading and partially updating a cluster's resource settings.
     */
    @Autowired
    private ClusterResourceService clusterResourceService;

    /**
     * Builds the filtered unit and replica views of a cluster.
     */
    @Autowired
    private ClusterResourceViewService clusterResourceViewService;

    /**
     * Supplies cluster-level metric series and the events that go with changes in them.
     */
    @Autowired
    private ClusterResourceTrendService clusterResourceTrendService;

    /**
     * Serves every tenant-scoped handler here: metric trends, the top ranking, per-database table
     * capacity and sub-level names.
     */
    @Autowired
    private TenantResourceTrendService tenantResourceTrendService;

    @ApiOperation(summary = "获取集群资源管理参数")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/resourceSettings",
            produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterResourceSettings> getClusterResourceSettings(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        // The permit is checked against the path id before the service is called, so a caller
        // without CLUSTER:READ on that cluster never reaches the lookup.
        return ResponseBuilder.single(clusterResourceService.getClusterResourceSettings(id));
    }

    @ApiOperation(summary = "修改集群资源管理参数")
    @PatchMapping(value = "/ob/clusters/{id:[\\d]+}/resourceSettings",
            consumes = "application/json", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<ClusterResourceSettings> modifyClusterResourceSettings(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "要修改的参数，部分更新", required = true) @Valid @RequestBody ClusterResourceSettings settings) {
        // Because of @Valid, bean validation runs on the request body before this call, and a body
        // that fails it is rejected without reaching the service. The settings object is a partial
        // update, and the caller gets back whatever the service returns.
        return ResponseBuilder.single(clusterResourceService.modifyClusterResourceSettings(id, settings));
    }

    @Dedicated(to = DedicatedTo.FRONTEND)
    @ApiOperation(summary = "获取集群unit视图", description = "获取集群unit视图，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/unitView",
            produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterUnitView> clusterUnitView(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户名列表", required = false) @RequestParam(name = "tenant", required = false)
                    List<String> tenantList,
            @Parameter(description = "主机类型列表", required = false) @RequestParam(name = "hostType", required = false)
                    List<String> hostTypeList,
            @Parameter(description = "region列表", required = false) @RequestParam(name = "region", required = false)
                    List<String> regionList,
            @Parameter(description = "zone列表", required = false) @RequestParam(name = "zone", required = false)
                    List<String> zoneList) {
        // Each filter list is bound from a repeatable query parameter, for example
        // tenant=a&tenant=b gives two entries. If a parameter is absent, null is passed for that
        // list, and the service decides how an unset filter is treated.
        return ResponseBuilder.single(clusterResourceViewService.getClusterUnitView(id, tenantList,
                hostTypeList, regionList, zoneList));
    }

    @Dedicated(to = DedicatedTo.FRONTEND)
    @ApiOperation(summary = "获取集群副本视图", description = "获取集群副本视图，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/replicaView",
            produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterReplicaView> clusterReplicaView(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户名列表") @RequestParam(name = "tenant", required = false)
                    List<String> tenantList,
            @Parameter(description = "主机类型列表") @RequestParam(name = "hostType", required = false)
                    List<String> hostTypeList,
            @Parameter(description = "region列表") @RequestParam(name = "region", required = false)
                    List<String> regionList,
            @Parameter(description = "zone列表") @RequestParam(name = "zone", required = false)
                    List<String> zoneList) {
        // Accepts the same four optional filters, with the same null-when-absent binding, as the
        // unit view, but asks the service for the replica view.
        return ResponseBuilder.single(clusterResourceViewService.getClusterReplicaView(id, tenantList,
                hostTypeList, regionList, zoneList));
    }

    /**
     * Spring rejects a request that omits startTime, metrics or groupBy before this method runs.
     * Only endTime and labels may be missing, and they arrive here as null.
     */
    @ApiOperation(summary = "获取集群资源趋势", description = "获取集群资源趋势，访问权限: 'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/resourceTrends", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<SeriesMetricValues> clusterResourceTrends(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "开始时间") @Valid @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "结束时间") @Valid @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "metrics") @Valid @RequestParam("metrics") String metrics,
            @Parameter(description = "group by labels") @Valid @RequestParam("groupBy") String groupBy,
            @Parameter(description = "labels") @Valid @RequestParam(value = "labels", required = false) String labels) {
        // The raw metric, group-by and label strings are forwarded unparsed, so their syntax is
        // checked only inside the trend service.
        return ResponseBuilder.iterable(clusterResourceTrendService
                .resourceTrends(id, startTime, endTime, metrics, groupBy, labels));
    }

    /**
     * Takes the same parameters as the cluster trend endpoint, but only startTime is mandatory
     * here. metrics and groupBy may also be null.
     */
    @ApiOperation(summary = "获取集群资源变化对应事件列表", description = "获取集群资源变化对应事件列表，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/resourceTrendEvents", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<ClusterResourceEvent> clusterResourceTrendEvents(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "开始时间") @Valid @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "结束时间") @Valid @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "metrics") @Valid @RequestParam(value = "metrics", required = false) String metrics,
            @Parameter(description = "group by labels") @Valid @RequestParam(value = "groupBy", required = false) String groupBy,
            @Parameter(description = "labels") @Valid @RequestParam(value = "labels", required = false) String labels) {
        // Forwards all values untouched to the trend service, which resolves them into the list of
        // events.
        return ResponseBuilder.iterable(clusterResourceTrendService
                .resourceTrendEvents(id, startTime, endTime, metrics, groupBy, labels));
    }

    /**
     * Authorization checks TENANT:READ against tenantId alone. The cluster id from the path is not
     * part of the permit expression, whatever the summary text says.
     */
    @ApiOperation(summary = "获取租户资源趋势", description = "获取租户资源趋势，访问权限：CLUSTER:#id:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourceTrends",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SeriesMetricValues> tenantResourceTrends(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "开始时间") @Valid @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "结束时间") @Valid @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "metrics") @Valid @RequestParam("metrics") String metrics,
            @Parameter(description = "group by labels") @Valid @RequestParam(value = "groupBy", required = false) String groupBy,
            @Parameter(description = "labels") @Valid @RequestParam(value = "labels", required = false) String labels) {
        // Unlike the cluster trend handler, this one bundles the metric, label and group-by
        // strings here, so the service receives one structured query object.
        MetricQueryStringParams metricQueryStringParams = MetricQueryStringParams.builder()
                .metricsStr(metrics)
                .labelsStr(labels)
                .groupByLabelsStr(groupBy)
                .build();
        // The time range is set on the builder first, and the result of fromQueryStringParams on
        // that object is what the service receives. groupBy and labels may be null at this point,
        // because both are optional.
        MetricQueryParams metricQueryParams = MetricQueryParams.builder()
                .startTime(startTime)
                .endTime(endTime)
                .build()
                .fromQueryStringParams(metricQueryStringParams);
        // Both the cluster id and the tenant id go to the service alongside the combined query.
        return ResponseBuilder.iterable(tenantResourceTrendService.resourceTrends(id, tenantId, metricQueryParams));
    }

    /**
     * The database segment has no regex, so it matches any single path segment. The method
     * parameter clusterId is bound from the path variable named id.
     */
    @ApiOperation(summary = "获取指定数据库的所有表的容量信息", description = "获取指定数据库的所有表的容量信息，访问权限：CLUSTER:#id:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/database/{database}",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<DatabaseTablesCapacityInfo> databaseTableCapacityInfo(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "数据库名称", required = true) @PathVariable("database") String database) {
        // The table capacity lookup is served by the tenant trend service, keyed by cluster,
        // tenant and database name.
        return ResponseBuilder.single(tenantResourceTrendService.findAllTableStats(clusterId, tenantId, database));
    }

    /**
     * metrics is the only required query value. limit is an optional boxed Integer, so an omitted
     * limit arrives as null.
     */
    @ApiOperation(summary = "获取租户资源Top", description = "获取租户资源Top，访问权限：CLUSTER:#id:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourceTop",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<BarChart> tenantResourceTop(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "metrics") @Valid @RequestParam("metrics") String metrics,
            @Parameter(description = "group by labels") @Valid @RequestParam(value = "groupBy", required = false) String groupBy,
            @Parameter(description = "labels") @Valid @RequestParam(value = "labels", required = false) String labels,
            @Parameter(description = "limit") @Valid @RequestParam(value = "limit", required = false) Integer limit) {
        // Packs the same three query strings as the trend handler, so both endpoints read them in
        // one shared form.
        MetricQueryStringParams metricQueryStringParams = MetricQueryStringParams.builder()
                .metricsStr(metrics)
                .labelsStr(labels)
                .groupByLabelsStr(groupBy)
                .build();
        // No start or end time is set, only the optional limit, so this query carries no time
        // range into resourceTop.
        MetricQueryParams metricQueryParams = MetricQueryParams.builder()
                .limit(limit)
                .build()
                .fromQueryStringParams(metricQueryStringParams);
        // The service's answer is returned as one bar chart rather than an iterable of series.
        return ResponseBuilder.single(tenantResourceTrendService.resourceTop(id, tenantId, metricQueryParams));
    }

    @Deprecated
    @ApiOperation(summary = "获取租户资源趋势 子层级名称列表", description = "获取租户资源趋势 子层级名称列表，访问权限：CLUSTER:#id:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourceTrends/subLevelNames",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<String> tenantResourceTrendsSubLevelNames(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "group by labels") @Valid @RequestParam(value = "groupBy", required = false) String groupBy,
            @Parameter(description = "labels") @Valid @RequestParam(value = "labels", required = false) String labels) {
        // No metrics string is set on this builder, only labels and group-by.
        MetricQueryStringParams metricQueryStringParams = MetricQueryStringParams.builder()
                .labelsStr(labels)
                .groupByLabelsStr(groupBy)
                .build();
        // Neither a time range nor a limit is applied before converting the string parameters.
        MetricQueryParams metricQueryParams = MetricQueryParams.builder()
                .build()
                .fromQueryStringParams(metricQueryStringParams);
        // The names come back as a plain iterable of strings, wrapped like the other list
        // endpoints.
        return ResponseBuilder.iterable(
                tenantResourceTrendService.listSubLevelNames(id, tenantId, metricQueryParams));
    }
}

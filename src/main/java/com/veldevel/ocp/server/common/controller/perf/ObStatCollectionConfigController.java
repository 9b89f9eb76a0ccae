/*
 * Reads and changes the TOP SQL collection switch of a cluster, lists its switch-event history and
 * the periods when collection was off, and returns the latest obstat collection config for a
 * cluster. Every handler makes one call on the injected ObStatCollectionSwitchService and wraps
 * the result with ResponseBuilder as a single or paginated response. Tenant-scoped routes check
 * TENANT:READ on the tenant id but pass only the cluster id to the service, so they return the
 * same data as their cluster-level counterparts. The only write is modifyTopSqlSwitch, which needs
 * CLUSTER:UPDATE and hands back a task instance.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.perf.sql.ObStatCollectionSwitchService;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchEvent;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchOffInterval;
import com.veldevel.ocp.perf.sql.model.ObStatCollectionConfigs;
import com.veldevel.ocp.perf.sql.param.ClusterCollectionSwitchParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Cluster and tenant path ids in these routes carry a digit-only pattern, so a request with a
 * non-numeric id never matches these handlers; every route is relative to /api/v2.
 */
@Validated
@RequestMapping("/api/v2")
@Tag(name = "obstat config manager", description = "obstat配置管理和top sql管理")
@RestController
@AuditIgnore
public class ObStatCollectionConfigController {

    /**
     * The one service that every handler delegates to; the controller keeps no other state.
     */
    @Autowired
    private ObStatCollectionSwitchService obStatCollectionSwitchService;

    /**
     * 查询集群的性能监控采集开关状态
     */
    @Hidden
    @ApiOperation(summary = "查询集群TOP SQL监控采集的开关状态", operationId = "queryTopSqlSwitch")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/topSql/switch", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @Deprecated
    public SuccessResponse<CollectionSwitchEvent> queryTopSqlSwitch(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        // Returns the cluster's current switch event; the handler stays mapped and callable even
        // though it is marked @Deprecated.
        return ResponseBuilder.single(obStatCollectionSwitchService.getCurrentClusterSwitchEvent(id));
    }

    /**
     * 查询租户的性能监控采集开关状态
     */
    @Hidden
    @ApiOperation(summary = "查询租户TOP SQL监控采集的开关状态", operationId = "queryTenantTopSqlSwitch")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/topSql/switch", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    @Deprecated
    public SuccessResponse<CollectionSwitchEvent> queryTenantTopSqlSwitch(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // tenantId is used only by the TENANT:READ check: the service is asked for the cluster's
        // switch event, so every tenant of a cluster gets the same answer as the cluster route.
        return ResponseBuilder.single(obStatCollectionSwitchService.getCurrentClusterSwitchEvent(id));
    }

    /**
     * 请求修改集群的性能监控采集开关
     */
    @Hidden
    @ApiOperation(summary = "修改集群TOP SQL监控采集的开关", operationId = "modifyTopSqlSwitch")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/topSql/switch", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @Deprecated
    public SuccessResponse<TaskInstance> modifyTopSqlSwitch(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "是否开启采集", required = true) @RequestParam("enable") Boolean enable) {
        // enable is a required Boolean, so a request without it fails parameter binding; id and
        // enable go to the param constructor in that order.
        ClusterCollectionSwitchParam param = new ClusterCollectionSwitchParam(id, enable);
        // The response carries the TaskInstance that the service returns, not the resulting switch
        // state, so a caller that needs the new state must query the switch or its event history
        // afterwards.
        return ResponseBuilder.single(obStatCollectionSwitchService.modifyClusterCollectionSwitch(param));
    }

    /**
     * 查询集群性能监控开关变化历史
     */
    @Hidden
    @ApiOperation(summary = "查询集群TOP SQL监控的开关历史", operationId = "queryTopSqlSwitchHistory")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/topSql/status/events", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @Deprecated
    public PaginatedResponse<CollectionSwitchEvent> queryTopSqlSwitchEvents(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "timestamp",
                    direction = Sort.Direction.ASC) Pageable pageable) {
        // Both time bounds are optional and reach the service as null when omitted, which leaves
        // the default range to the service. With no paging parameters, the Pageable default asks
        // for Integer.MAX_VALUE rows sorted by timestamp ascending, so the whole history comes
        // back in one page, oldest event first.
        return ResponseBuilder
                .paginated(
                        obStatCollectionSwitchService.listCollectionSwitchEventHistory(id, startTime, endTime, pageable));
    }

    /**
     * 查询租户性能监控开关变化历史
     */
    @Hidden
    @ApiOperation(summary = "查询租户TOP SQL监控的开关历史", operationId = "queryTenantTopSqlSwitchHistory")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/topSql/status/events",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<CollectionSwitchEvent> queryTenantTopSqlSwitchEvents(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "timestamp",
                    direction = Sort.Direction.ASC) Pageable pageable) {
        // Same call as the cluster history route, keyed by the cluster id; tenantId serves only
        // the permit check. Unlike the cluster route, this one is not marked @Deprecated.
        return ResponseBuilder
                .paginated(
                        obStatCollectionSwitchService.listCollectionSwitchEventHistory(id, startTime, endTime, pageable));
    }

    /**
     * 统计性能监控设定时间范围内性能监控关闭时段
     */
    @Hidden
    @ApiOperation(summary = "查询集群TOP SQL监控的关闭时段", operationId = "queryTopSqlSwitchOffInterval")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/topSql/status/switchOffEvents", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<CollectionSwitchOffInterval> queryTopSqlSwitchOffIntervalLimit3(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime) {
        // Start and end times are optional and passed on as null when absent; the service picks
        // the range and builds the single CollectionSwitchOffInterval result.
        return ResponseBuilder
                .single(obStatCollectionSwitchService.listCollectionSwitchOffIntervalLimit3(id, startTime, endTime));
    }

    /**
     * 统计自治服务采集关闭时段
     */
    @Hidden
    @ApiOperation(summary = "查询集群自治服务采集开关的关闭时段", operationId = "queryOASCollectionSwitchOffInterval")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/collection/status/switchOffEvents",
            produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<CollectionSwitchOffInterval> listCollectionSwitchOffIntervalByKindLimit3(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @RequestParam(value = "parameterType", required = false) ParameterType parameterType,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime) {
        // parameterType is an optional ParameterType enum, bound from the request by constant
        // name. A name that matches no constant fails conversion before the service runs, and an
        // omitted one reaches the service as null, like the omitted time bounds.
        return ResponseBuilder.single(obStatCollectionSwitchService
                .listCollectionSwitchOffIntervalByKindLimit3(id, parameterType, startTime, endTime));
    }

    /**
     * 统计性能监控设定时间范围内性能监控关闭时段
     */
    @Hidden
    @ApiOperation(summary = "查询租户TOP SQL监控的关闭时段", operationId = "queryTenantTopSqlSwitchOffInterval")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/topSql/status/switchOffEvents",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<CollectionSwitchOffInterval> queryTenantTopSqlSwitchOffIntervalLimit3(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime) {
        // Makes the same cluster-keyed call as the cluster off-interval route, so the tenant id
        // affects only the permission check.
        return ResponseBuilder
                .single(obStatCollectionSwitchService.listCollectionSwitchOffIntervalLimit3(id, startTime, endTime));
    }

    /**
     * Unlike the other routes, this one sits under /compute/hosts and takes the cluster through
     * query parameters. obClusterId drives the CLUSTER:READ check, and both it and clusterName are
     * required.
     */
    @Hidden
    @ApiOperation(summary = "查询集群obstat的采集配置", operationId = "queryObStatCollectionConfig")
    @GetMapping(value = "/compute/hosts/getObStatConfig", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #obClusterId)")
    public SuccessResponse<ObStatCollectionConfigs> queryObStatCollectionConfig(
            @RequestParam(value = "obClusterId", required = true) Long obClusterId,
            @RequestParam(value = "clusterName", required = true) String clusterName) {
        // Both values go to getLatestClusterCollectionConfig together, and the service decides how
        // the id and the name are matched.
        return ResponseBuilder
                .single(obStatCollectionSwitchService.getLatestClusterCollectionConfig(obClusterId, clusterName));
    }
}

/*
 * Exposes REST endpoints under /api/v2/stats/gather for reading and managing a tenant's statistics
 * gathering: overview, prefs, per-table update counts, table and partition listings, task history,
 * auto-gather windows, manual tasks and table or partition locks. Every handler hands its inputs
 * unchanged to StatsGatherService, except the prefs-options endpoint, which uses
 * PrefsParameterService. Results are wrapped through ResponseBuilder as single, iterable,
 * paginated or no-data responses. Authorization runs before each handler through @PreAuthorize:
 * reads need TENANT:READ on the tenant in the path, changes need TENANT:UPDATE, and the
 * prefs-options endpoint needs CLUSTER:READ. The controller keeps no state of its own beyond the
 * two injected services.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskType;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherPartition;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTable;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTaskInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherUpdateInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.param.StartManualStatsGatherTaskParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.stats.gather.StatsGatherService;
import com.veldevel.ocp.stats.gather.model.AutoStatsGatherAttribute;
import com.veldevel.ocp.stats.gather.model.StatsGatherOverview;
import com.veldevel.ocp.stats.gather.model.StatsGatherPrefsParameter;
import com.veldevel.ocp.stats.gather.params.UpdateStatsGatherPrefsParam;
import com.veldevel.ocp.stats.gather.prefs.PrefsParameterService;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(value = {"/api/v2/stats/gather"})
@AuditResource(eventType = EventType.OB_TENANT_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class StatsGatherController {

    // Receives every call except the prefs-options lookup, and is injected by Spring as a field,
    // so the controller must be built by the container for it to be set.
    @Autowired
    private StatsGatherService statsGatherService;

    // Used only by getStatsGatherPrefsParameters.
    @Autowired
    private PrefsParameterService prefsParameterService;

    // Read-only; the tenant id is checked by hasPermit before the service is called, so a caller
    // without TENANT:READ on that tenant never reaches the service.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "获取统计信息总览", description = "获取统计信息总览")
    @GetMapping(value = "/overview/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<StatsGatherOverview> getStatsGatherOverview(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // The service result is wrapped as a single-object success response.
        return ResponseBuilder.single(statsGatherService.getStatsGatherOverview(tenantId));
    }

    @Published(since = "4.3.3")
    @ApiOperation(summary = "获取 Prefs 参数信息", description = "获取 Prefs 参数信息")
    @GetMapping(value = "/prefs/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<StatsGatherPrefsParameter> getStatsGatherPrefs(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // The list returned by the service is wrapped as an iterable response.
        return ResponseBuilder.iterable(statsGatherService.getStatsGatherPrefs(tenantId));
    }

    // Returns the tables with the most updates; the size of the top-N list comes from the limit
    // parameter.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "获取统计信息表更新次数 top N", description = "获取统计信息表更新次数 top N")
    @GetMapping(value = "/table/updateInfo/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<StatsGatherUpdateInfo> getStatsGatherTableUpdateInfo(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable Long tenantId,
            @Parameter(description = "limit") @Valid @RequestParam(value = "limit", required = false,
                    defaultValue = "10") Integer limit) {
        // When the caller omits limit, Spring substitutes the default string "10", so the service
        // receives 10 rather than null.
        return ResponseBuilder.iterable(statsGatherService.getStatsGatherTableUpdateInfo(tenantId, limit));
    }

    // Both owner and tableName are optional and arrive as null when omitted; the service decides
    // how a null filter is applied. Paging is hidden from the API docs.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "获取统计信息表信息", description = "获取统计信息表信息")
    @GetMapping(value = "/table/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<StatsGatherTable> getStatsGatherTables(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable Long tenantId,
            @Parameter(description = "schema 名称") @Valid @RequestParam(value = "owner", required = false) String owner,
            @Parameter(description = "表名称") @Valid @RequestParam(value = "tableName", required = false)
                    String tableName,
            @Parameter(hidden = true) @PageableDefault(sort = "last_analyzed", direction =
                    Sort.Direction.DESC) Pageable pageable) {
        // With no sort supplied, @PageableDefault orders by last_analyzed descending, and Spring's
        // default page size of 10 starting at page 0 applies, so the most recently analyzed tables
        // come first.
        return ResponseBuilder.paginated(statsGatherService.getStatsGatherTables(tenantId, owner, tableName, pageable));
    }

    // owner and tableName are required here, unlike the table listing; a request missing either is
    // rejected by Spring before the handler runs.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "获取统计信息表分区信息", description = "获取统计信息表分区信息")
    @GetMapping(value = "/table/partitionInfo/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<StatsGatherPartition> getStatsGatherTablePartitionInfo(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable Long tenantId,
            @Parameter(description = "schema 名称") @Valid @RequestParam("owner") String owner,
            @Parameter(description = "表名称") @Valid @RequestParam("tableName") String tableName,
            @Parameter(description = "分区名称，不传代表查询一级分区") @Valid @RequestParam(value = "partitionName", required =
                    false) String partitionName,
            @Parameter(hidden = true) @PageableDefault(
                    sort = {"partition_position", "subpartition_position"}, direction = Sort.Direction.ASC)
                    Pageable pageable) {
        // partitionName is passed through as null when absent. The default sort is by
        // partition_position then subpartition_position, both ascending, so partitions come back
        // in their defined order with subpartitions grouped under their parent.
        return ResponseBuilder
                .paginated(
                        statsGatherService.getStatsGatherTablePartitionInfo(tenantId, owner, tableName, partitionName,
                                pageable));
    }

    // type is required and must name a StatsGatherTaskType constant. status is an optional list
    // that may repeat, for example status=A&status=B, and arrives as null when omitted.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "获取统计信息任务信息", description = "获取统计信息任务信息")
    @GetMapping(value = "/taskInfo/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<StatsGatherTaskInfo> getStatsGatherTaskInfo(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable Long tenantId,
            @Parameter(description = "统计信息收集类型") @Valid @RequestParam("type") StatsGatherTaskType type,
            @Parameter(description = "统计信息任务状态") @RequestParam(value = "status", required = false)
                    List<StatsGatherTaskStatus> status,

            @Parameter(hidden = true) @PageableDefault(sort = "last_analyzed", direction =
                    Sort.Direction.DESC) Pageable pageable
    ) {
        // The default page is sorted by last_analyzed descending, the same key as the table
        // listing.
        return ResponseBuilder.paginated(
                statsGatherService.getStatsGatherTaskInfo(tenantId, type, status, pageable));
    }

    // Reads the auto-gather attributes for the tenant, which the enable, disable and
    // attribute-update endpoints below change.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "获取自动统计信息收集配置信息", description = "获取自动统计信息收集配置信息")
    @GetMapping(value = "/auto/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<AutoStatsGatherAttribute> getAutoStatsGatherAttributes(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // Wrapped as an iterable response, the same shape as the prefs listing.
        return ResponseBuilder.iterable(statsGatherService.getAutoStatsGatherAttributes(tenantId));
    }

    // A change endpoint, so it needs TENANT:UPDATE; the body is validated by @Valid before the
    // handler runs, so constraint failures never reach the service.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "发起手动统计信息收集任务", description = "发起手动统计信息收集任务")
    @PutMapping(value = "/manual/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse startManualStatsGatherTask(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable Long tenantId,
            @Parameter(description = "发起手动统计信息收集任务参数") @Valid @RequestBody
                    StartManualStatsGatherTaskParam param) {
        // The service call is handed to ResponseBuilder inside a lambda rather than run here, so
        // when and how it runs is left to invokeThenReturnNoData.
        return ResponseBuilder.invokeThenReturnNoData(() -> statsGatherService.startManualStatsGatherTask(tenantId,
                param));
    }

    // owner and tableName are required; partitionName is optional and null when omitted.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "锁定统计信息收集", description = "锁定统计信息收集")
    @PutMapping(value = "/{tenantId:[\\d]+}/lock")
    @PreAuthorize(value = "hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse lockStatsGather(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable Long tenantId,
            @Parameter(description = "schema 名称") @RequestParam("owner") String owner,
            @Parameter(description = "table 名称") @RequestParam("tableName") String tableName,
            @Parameter(description = "分区名称") @RequestParam(value = "partitionName", required = false) String partitionName) {
        // Uses the same deferred-call pattern as the manual task endpoint, passing all four values
        // through unchanged.
        return ResponseBuilder.invokeThenReturnNoData(
                () -> statsGatherService.lockStatsGather(tenantId, owner, tableName, partitionName));
    }

    // Mirrors lockStatsGather, with the same parameters and permission, but on the /unlock path.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "解锁统计信息收集", description = "解锁统计信息收集")
    @PutMapping(value = "/{tenantId:[\\d]+}/unlock")
    @PreAuthorize(value = "hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse unlockStatsGather(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable Long tenantId,
            @Parameter(description = "schema 名称") @RequestParam("owner") String owner,
            @Parameter(description = "table 名称") @RequestParam("tableName") String tableName,
            @Parameter(description = "分区名称") @RequestParam(value = "partitionName", required = false) String partitionName) {
        // Delegates to unlockStatsGather with the same four values, passing a missing
        // partitionName as null.
        return ResponseBuilder.invokeThenReturnNoData(
                () -> statsGatherService.unlockStatsGather(tenantId, owner, tableName, partitionName));
    }

    // Shares the /prefs/{tenantId} path with the GET endpoint above; the two are told apart by
    // HTTP method, and this one needs TENANT:UPDATE instead of TENANT:READ.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "设置统计信息 prefs", description = "设置统计信息 prefs")
    @PutMapping(value = "/prefs/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse updateStatsGatherPrefs(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "设置统计信息 prefs 参数") @Valid @RequestBody
                    UpdateStatsGatherPrefsParam param) {
        // Called directly rather than through a lambda, so any exception from the service leaves
        // the method before the no-data response is built.
        statsGatherService.updateStatsGatherPrefs(tenantId, param);
        return ResponseBuilder.noData();
    }

    // windowName is required; duration and nextDate are optional and reach the service as null
    // when omitted, leaving the service to decide what an absent value means.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "修改自动统计信息任务配置", description = "修改自动统计信息任务配置")
    @PutMapping(value = "/auto/attribute/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse updateAutoStatsGatherAttributes(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "自动统计信息收集窗口名称") @RequestParam(name = "windowName") String windowName,
            @Parameter(description = "自动统计信息任务收集的时长") @RequestParam(name = "duration", required = false)
                    Long duration,
            @Parameter(description = "自动统计信息任务下次开始的时间") @RequestParam(name = "nextDate", required = false)
                    OffsetDateTime nextDate) {
        // As with the prefs update, the response is built only after this call returns normally.
        statsGatherService.updateAutoStatsGatherAttributes(tenantId, windowName, duration, nextDate);
        return ResponseBuilder.noData();
    }

    // The task to cancel is identified by the string taskId query parameter together with the
    // tenant in the path.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "取消自动统计信息任务，仅支持 ob 4.2.2 之后版本", description = "取消自动统计信息任务，仅支持 ob 4.2.2 之后版本")
    @PutMapping(value = "/auto/task/cancel/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse cancelAutoStatsGatherAttributes(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable Long tenantId,
            @Parameter(description = "任务 id") @RequestParam(value = "taskId") String taskId) {
        // Uses the deferred-call pattern of invokeThenReturnNoData, like the lock and manual task
        // endpoints.
        return ResponseBuilder
                .invokeThenReturnNoData(() -> statsGatherService
                        .cancelAutoStatsGatherAttributes(tenantId, taskId));
    }

    // The /enable segment after the tenant id keeps this PUT apart from the GET on
    // /auto/{tenantId}; windowName chooses which auto-gather window is affected.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "启用自动统计信息收集", description = "启用自动统计信息收集")
    @PutMapping(value = "/auto/{tenantId:[\\d]+}/enable")
    @PreAuthorize(value = "hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse enableAutoStatsGather(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "自动统计信息收集窗口名称") @RequestParam(name = "windowName") String windowName) {
        // The service runs before ResponseBuilder.noData(), so a failure here never yields a
        // success response.
        statsGatherService.enableAutoStatsGather(tenantId, windowName);
        return ResponseBuilder.noData();
    }

    // Counterpart of enableAutoStatsGather, with the same path shape, parameter and permission.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "禁用自动统计信息收集", description = "禁用自动统计信息收集")
    @PutMapping(value = "/auto/{tenantId:[\\d]+}/disable")
    @PreAuthorize(value = "hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse disableAutoStatsGather(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "自动统计信息收集窗口名称") @RequestParam(name = "windowName") String windowName) {
        // Called the same way as enable, with the no-data response built after the service
        // returns.
        statsGatherService.disableAutoStatsGather(tenantId, windowName);
        return ResponseBuilder.noData();
    }

    // Unlike the other endpoints, permission is checked against a cluster id with CLUSTER:READ,
    // not a tenant id. The extra /parameters segment keeps this route apart from GET
    // /prefs/{tenantId}.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "获取集群级别收集策略 Prefs 参数选项", description = "获取集群级别收集策略 Prefs 参数选项")
    @GetMapping(value = "/prefs/{id:[\\d]+}/parameters")
    @PreAuthorize(value = "hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<StatsGatherPrefsParameter> getStatsGatherPrefsParameters(@PathVariable("id") Long id) {
        // getPrefsParameter takes no arguments, so the options list does not depend on the id in
        // the path.
        return ResponseBuilder.iterable(prefsParameterService.getPrefsParameter());
    }

    // Returns plain strings rather than model objects, wrapped as an iterable response.
    @Published(since = "4.3.3")
    @ApiOperation(summary = "获取统计信息租户级 schema 子层级名称列表", description = "获取统计信息租户级 schema 子层级名称列表")
    @GetMapping(value = "/schema/subLevelNames/{tenantId:[\\d]+}")
    @PreAuthorize(value = "hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<String> getTenantStatsGatherSubLevelNames(
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // The tenant id is passed unchanged to the service, which builds the list of names.
        return ResponseBuilder.iterable(statsGatherService.getTenantStatsGatherSubLevelNames(tenantId));
    }

}

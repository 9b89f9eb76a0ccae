/*
 * Serves tenant deadlock data and a cluster-level switch for deadlock detection, delegating every
 * call to DeadLockServiceImpl. The two read endpoints differ by source: one returns the deadlocks
 * detected now, the other a paginated history, which the summaries assign to older and newer
 * database versions. The switch turns the detector on or off for a cluster id and returns no data.
 * Reads need TENANT:READ on the tenant, the switch needs CLUSTER:UPDATE on the cluster, and audit
 * events are filed as cluster management.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.obops.internal.tenant.deadlock.DeadLockServiceImpl;
import com.veldevel.ocp.obops.tenant.model.deadlock.DeadLock;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Validated
@RequestMapping(value = "/api/v2")
@RestController
@Tag(name = "OceanBase Tenant Deadlock", description = "OceanBase 租户死锁检测")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
public class ObTenantDeadLockController {

    /**
     * The concrete implementation class is injected, and all three endpoints call it directly.
     */
    @Autowired
    private DeadLockServiceImpl deadLockService;

    @ApiOperation(
            summary = "获取租户死锁列表, 用于OB32X以前的版本，实时检测",
            description = "获取租户死锁列表，访问权限：CLUSTER:#id:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/deadlocks",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<DeadLock> listDeadLocks(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // The service's list is returned whole with no paging; only tenantId is passed, while the
        // cluster id serves routing.
        return ResponseBuilder.iterable(deadLockService.listDeadlocksByTenant(tenantId));
    }

    @ApiOperation(
            summary = "获取租户死锁历史列表，用于OB32X以后的版本，查询死锁检测的历史",
            description = "获取租户死锁历史列表，访问权限：CLUSTER:#id:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/deadlocks/history",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<DeadLock> listDeadLockHistory(
            @Parameter(hidden = true)
            @PageableDefault(size = Integer.MAX_VALUE, sort = "reportTime", direction = Sort.Direction.DESC)
                    Pageable pageable,
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // With no page, size or sort parameters the Pageable defaults to size Integer.MAX_VALUE
        // sorted by reportTime descending, so the whole history comes back in one page, newest
        // report first; parameters the client sends replace these defaults.
        return ResponseBuilder.paginated(deadLockService.listDeadlockHistoryByTenant(tenantId, pageable));
    }

    @ApiOperation(
            summary = "集群死锁检测开关",
            description = "集群死锁检测开关，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/deadlocks", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse deadlockDetectionSwitcher(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "是否打开自动死锁检测", required = true) @RequestParam("enabled") boolean enabled) {
        // enabled is a required request parameter, so a request without it fails binding before
        // this branch runs; true calls enableDeadlockDetector and false calls
        // disableDeadlockDetector, each keyed by the cluster id.
        if (enabled) {
            deadLockService.enableDeadlockDetector(id);
        } else {
            deadLockService.disableDeadlockDetector(id);
        }
        // Success carries no body; an exception from the service propagates instead of reaching
        // this line.
        return ResponseBuilder.noData();
    }

}

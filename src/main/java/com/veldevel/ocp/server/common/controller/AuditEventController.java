/*
 * Exposes read-only HTTP endpoints under /api/v2/audit/events for audit event history and for the
 * operators and modules that appear in it. Each handler must pass a PreAuthorize check on the
 * AUDIT:READ permit before it runs. It then delegates to the injected AuditEventService and wraps
 * the result with ResponseBuilder as a paginated or iterable response. The search endpoint packs
 * its query parameters into a SearchAuditEventParam built fresh for each request, so the
 * controller keeps no state besides the service reference.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.audit.AuditEventService;
import com.veldevel.ocp.service.audit.model.AuditEventHistory;
import com.veldevel.ocp.service.audit.model.AuditEventModule;
import com.veldevel.ocp.service.audit.model.AuditEventOperator;
import com.veldevel.ocp.service.audit.model.param.SearchAuditEventParam;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v2")
@Tag(name = "Audit Event History", description = "审计事件历史")
@AuditIgnore
public class AuditEventController {

    /**
     * Field-injected service that runs every query here; the controller adds no filtering or
     * transformation of its own.
     */
    @Autowired
    private AuditEventService auditEventService;

    /**
     * Searches audit history within a required time window. eventType, operationEvent,
     * resourceName, operatorId, eventInfo and status are optional and arrive as null when omitted,
     * so null has to mean no filter downstream. A missing startTime or endTime makes Spring reject
     * the request before this method runs. Repeated query keys such as operatorId=1&operatorId=2
     * bind to a two-element list. Without explicit paging, the defaults sort by startTime
     * descending with a page size of Integer.MAX_VALUE, giving the newest events first in one
     * page.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "根据参数查询审计事件历史", description = "访问权限：'AUDIT:*:READ'")
    @GetMapping("/audit/events")
    @PreAuthorize("hasPermit('AUDIT:READ')")
    public PaginatedResponse<AuditEventHistory> listAuditEventHistories(
            @Parameter(description = "事件类型") @RequestParam(value = "eventType", required = false) List<EventType> eventTypeList,
            @Parameter(description = "操作事件名") @RequestParam(value = "operationEvent", required = false) List<String> operationEventList,
            @Parameter(description = "资源名") @RequestParam(value = "resourceName", required = false) String resourceName,
            @Parameter(description = "操作者ID, 一个ID列表") @RequestParam(value = "operatorId", required = false) List<Long> operatorIdList,
            @Parameter(description = "事件信息") @RequestParam(value = "eventInfo", required = false) String eventInfo,
            @Parameter(description = "事件状态") @RequestParam(value = "status", required = false) EventStatus status,
            @Parameter(description = "事件发生的时间段，起始时间") @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "事件发生的时间段，结束时间") @RequestParam("endTime") OffsetDateTime endTime,
            @PageableDefault(sort = "startTime", size = Integer.MAX_VALUE, direction = Sort.Direction.DESC) @Parameter(hidden = true) Pageable pageable) {

        // Parameters are copied unchanged into the search object, and the Pageable is passed
        // alongside it rather than inside it.
        return ResponseBuilder.paginated(auditEventService.listAuditEventHistories(
                SearchAuditEventParam.builder().eventTypeList(eventTypeList).operationEventList(operationEventList)
                    .resourceName(resourceName).operatorIdList(operatorIdList).eventInfo(eventInfo).status(status)
                    .startTime(startTime).endTime(endTime).build(), pageable));
    }

    /**
     * Takes no parameters or paging and returns everything the service yields as one iterable
     * response.
     */
    @ApiOperation(summary = "获取所有操作事件的操作者信息", description = "访问权限：'AUDIT:*:READ'")
    @GetMapping("/audit/events/operators")
    @PreAuthorize("hasPermit('AUDIT:READ')")
    public IterableResponse<AuditEventOperator> listAuditEventOperators() {
        return ResponseBuilder.iterable(auditEventService.listAuditEventOperators());
    }

    @ApiOperation(summary = "获取所有操作事件列表", description = "访问权限：'AUDIT:*:READ'")
    @GetMapping("/audit/events/modules")
    @PreAuthorize("hasPermit('AUDIT:READ')")
    public IterableResponse<AuditEventModule> listAuditEventModules() {
        return ResponseBuilder.iterable(auditEventService.listAuditEventModules());
    }

}

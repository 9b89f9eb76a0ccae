/*
 * Serves the REST API for scheduled tasks: task definitions, their run records, task templates and
 * a preview of upcoming trigger times. Every handler that takes an `id` parses the path string to
 * a `long` and hands the work to `ScheduleTaskService`. Each result is wrapped by
 * `ResponseBuilder` as a single, paginated or empty response. The two lookup endpoints instead
 * build their lists from enum constants, with descriptions passed through `I18nService`. Create,
 * update, status change, delete and trigger require the `CLUSTER:UPDATE` permit, while every read
 * is `PermitAll` and excluded from auditing with `AuditIgnore`.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.task.engine.constants.ExpireStrategy;
import com.veldevel.ocp.core.task.engine.constants.ScheduleTaskType;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.model.ExpireStrategyInfo;
import com.veldevel.ocp.core.task.engine.model.ScheduleTaskTypeInfo;
import com.veldevel.ocp.service.schedule.ScheduleTaskService;
import com.veldevel.ocp.service.schedule.model.ScheduleTask;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskInstance;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;
import com.veldevel.ocp.service.schedule.model.TaskTemplate;
import com.veldevel.ocp.service.task.model.WrappedTaskInstance;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level audit tag gives a resource and event type to the handlers that lack
 * `AuditIgnore`, which here are exactly the five permit-guarded write operations.
 */
@RequestMapping("/api/v2/schedule")
@RestController
@Slf4j
@Tag(name = "Schedule Task", description = "OCP定时任务")
@AuditResource(resourceType = ResourceType.SCHEDULE_TASK, eventType = EventType.SCHEDULE_TASK_MANAGEMENT)
public class ScheduleTaskController {

    /**
     * Every data operation goes through this service; the controller itself keeps no state between
     * requests.
     */
    @Resource
    private ScheduleTaskService scheduleTaskService;
    /**
     * Used only by the two enum-listing endpoints to turn each constant's description key into
     * display text.
     */
    @Resource
    private I18nService i18nService;

    @Operation(summary = "获取定时任务类型", operationId = "taskType", description = "获取定时任务类型")
    @GetMapping("/taskType")
    @PermitAll
    @AuditIgnore
    public SuccessResponse<List<ScheduleTaskTypeInfo>> taskType() {
        // Produces one entry per `ScheduleTaskType` constant, in declaration order, so a new
        // constant shows up here without any controller change. Descriptions are looked up on each
        // call rather than cached.
        List<ScheduleTaskTypeInfo> resultList = Arrays.stream(ScheduleTaskType.values())
            .map(taskTypeEnum -> ScheduleTaskTypeInfo.builder()
                .taskType(taskTypeEnum.getTaskType())
                .description(i18nService.i18n(taskTypeEnum.getDescriptionI18nKey()))
                .build())
            .toList();
        // The list is returned whole as a single payload, not paginated.
        return ResponseBuilder.single(resultList);
    }

    @Operation(summary = "获取过期策略", operationId = "expireStrategy", description = "获取定时任务过期策略")
    @GetMapping("/expireStrategy")
    @PermitAll
    @AuditIgnore
    public SuccessResponse<List<ExpireStrategyInfo>> expireStrategy() {
        // Same pattern as `taskType`, applied to `ExpireStrategy`: one entry per constant, with
        // its code and localized description.
        List<ExpireStrategyInfo> resultList = Arrays.stream(ExpireStrategy.values())
            .map(expireStrategyEnum -> ExpireStrategyInfo.builder()
                .expireStrategy(expireStrategyEnum.getExpireStrategy())
                .description(i18nService.i18n(expireStrategyEnum.getDescriptionI18nKey()))
                .build())
            .toList();
        return ResponseBuilder.single(resultList);
    }

    @Operation(summary = "新建定时任务", operationId = "createScheduleTask", description = "新建定时任务")
    @PostMapping
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public SuccessResponse<ScheduleTask> createScheduleTask(@RequestBody ScheduleTaskParam scheduleTask) {
        // The request body goes to the service unchanged, and the response carries the
        // `ScheduleTask` the service returns rather than echoing the input.
        return ResponseBuilder.single(scheduleTaskService.createScheduleTask(scheduleTask));
    }

    @Operation(summary = "编辑定时任务", operationId = "updateScheduleTask", description = "编辑定时任务")
    @PutMapping("/{id}")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public SuccessResponse<ScheduleTask> updateScheduleTask(@PathVariable("id") String id,
        @RequestBody ScheduleTaskParam scheduleTask) {
        // `Long.parseLong` throws `NumberFormatException` for a non-numeric id such as `abc` or
        // one beyond the `long` range, before the service is called.
        return ResponseBuilder.single(
            scheduleTaskService.updateScheduleTask(Long.parseLong(id), scheduleTask));
    }

    @Operation(summary = "启用/禁用定时任务", operationId = "enableOrDisableScheduleTask", description =
        "启用/禁用定时任务")
    @PutMapping("/{id}/status")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public SuccessResponse<ScheduleTask> enableOrDisableScheduleTask(@PathVariable("id") String id,
        @RequestBody ScheduleTaskParam scheduleTask) {
        // Only `getStatus()` is read from the body; any other fields sent with it are ignored by
        // this endpoint.
        return ResponseBuilder.single(scheduleTaskService.enableOrDisableTask(Long.parseLong(id),
            scheduleTask.getStatus()));
    }

    @Operation(summary = "获取定时任务列表", operationId = "listScheduleTask", description = "获取定时任务列表")
    @GetMapping
    @AuditIgnore
    @PermitAll
    public PaginatedResponse<ScheduleTask> listScheduleTask(
        @Parameter(description = "任务名称") @RequestParam(value = "keyword", required = false) String keyword,
        @Parameter(description = "关键字匹配方式，FUZZY表示模糊查询，EXACT表示精确匹配，默认为FUZZY") @RequestParam(
            value = "keywordMatchType", required = false, defaultValue = "FUZZY") String keywordMatchType,
        @Parameter(description = "任务状态") @RequestParam(value = "status", required = false) String status,
        @Parameter(description = "模板名称") @RequestParam(value = "templateNames",
            required = false) List<String> templateNames,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE,
            sort = "createTime", direction = Sort.Direction.DESC) Pageable pageable) {
        // The default page size is `Integer.MAX_VALUE`, so a request without `page` or `size` gets
        // every matching task in one page, newest `createTime` first. `keywordMatchType` defaults
        // to `FUZZY` and is passed on as a raw string, and `templateNames` and `status` are null
        // when omitted.
        return ResponseBuilder.paginated(scheduleTaskService.listScheduleTasks(keyword, keywordMatchType, status,
            templateNames, pageable));
    }

    @Operation(summary = "获取定时任务详情", operationId = "listScheduleTaskDetail", description = "获取定时任务详情")
    @GetMapping("/{id}/detail")
    @AuditIgnore
    @PermitAll
    public SuccessResponse<ScheduleTask> listScheduleTaskDetail(@PathVariable("id") String id) {
        // Parses the id the same way as the write endpoints, so a malformed id fails before any
        // lookup.
        return ResponseBuilder.single(scheduleTaskService.getScheduleTask(Long.parseLong(id)));
    }

    @Operation(summary = "删除定时任务", operationId = "deleteScheduleTask", description = "删除定时任务")
    @DeleteMapping("/{id}")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public NoDataResponse deleteScheduleTask(@PathVariable("id") String id) {
        // If the service throws, the exception propagates and the empty success response below is
        // never built.
        scheduleTaskService.deleteScheduleTask(Long.parseLong(id));
        // No payload is returned on success.
        return ResponseBuilder.noData();
    }

    @Operation(summary = "获取定时任务运行记录", operationId = "listScheduleTaskInstances", description = "获取定时任务运行记录")
    @GetMapping("/instances")
    @AuditIgnore
    @PermitAll
    public PaginatedResponse<ScheduleTaskInstance> listScheduleTaskInstances(
        @Parameter(description = "任务名称") @RequestParam(value = "keyword", required = false) String keyword,
        @Parameter(description = "关键字匹配方式，FUZZY表示模糊查询，EXACT表示精确匹配，默认为FUZZY") @RequestParam(
            value = "keywordMatchType", required = false, defaultValue = "FUZZY") String keywordMatchType,
        @Parameter(description = "任务实例状态") @RequestParam(value = "status", required = false) String status,
        @Parameter(description = "模板名称") @RequestParam(value = "templateNames",
            required = false) List<String> templateNames,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE,
            sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // Same filter parameters as the task list, but the default sort is by `id` descending
        // rather than `createTime`, so the most recently created run records come first.
        return ResponseBuilder.paginated(scheduleTaskService.listScheduleTaskInstances(keyword, keywordMatchType,
            status, templateNames, pageable));
    }

    @Operation(summary = "获取执行对象下的任务类型", operationId = "listResourceTemplates", description =
        "获取执行对象下的任务类型")
    @GetMapping("/templates")
    @AuditIgnore
    @PermitAll
    public PaginatedResponse<TaskTemplate> listResourceTemplates(
        @Parameter(description = "调度资源类型") @RequestParam(value = "scheduleResourceType", required = false)
            String scheduleResourceType,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE,
            sort = "createTime", direction = Sort.Direction.DESC) Pageable pageable) {
        // `scheduleResourceType` is null when the parameter is absent, and that null goes straight
        // to the service. Paging defaults mirror the task list: one unbounded page sorted by
        // `createTime` descending.
        return ResponseBuilder.paginated(scheduleTaskService.listResourceTemplates(scheduleResourceType, pageable));
    }

    @Operation(summary = "手动触发定时任务", operationId = "triggerScheduleTask", description = "手动触发定时任务")
    @PostMapping(value = "/{id}/trigger", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE')")
    public SuccessResponse<WrappedTaskInstance> triggerScheduleTask(
        @Parameter(description = "Scheduled task definition id", required = true)
        @PathVariable("id") String id) {
        // Starts a run of the task on demand, independent of its schedule, and returns the
        // resulting `WrappedTaskInstance` as JSON.
        return ResponseBuilder.single(scheduleTaskService.triggerScheduleTask(Long.parseLong(id)));
    }

    @Operation(summary = "获取next执行时间", operationId = "triggerTime", description = "获取next执行时间")
    @GetMapping("/triggerTime")
    @PermitAll
    @AuditIgnore
    public SuccessResponse<List<OffsetDateTime>> triggerTime(
        @Parameter(description = "scheduleType, CRONTAB_SCHEDULE 、ONCE 、SIMPLE_CRONTAB_SCHEDULE etc..")
        @RequestParam("scheduleType") ScheduleType scheduleType,
        @Parameter(description = "scheduleRule, if CRONTAB_SCHEDULE, then cron expression")
        @RequestParam("scheduleRule") String scheduleRule,
        @Parameter(description = "调度生效开始时间,如果为空则不限制", required = false)
        @RequestParam(value = "scheduleStartTime", required = false) OffsetDateTime scheduleStartTime,
        @Parameter(description = "调度生效截止时间,如果为空则不限制", required = false)
        @RequestParam(value = "scheduleEndTime", required = false) OffsetDateTime scheduleEndTime,
        @Parameter(description = "计算次数，默认为1次", required = false)
        @RequestParam(value = "calculateNum", required = false, defaultValue = "1") Integer calculateNum) {
        // Spring binds `scheduleType` to the `ScheduleType` enum by name, so an unknown name fails
        // during binding, before this method runs. The optional start and end times arrive as null
        // when omitted, and `calculateNum` defaults to 1. For example, `calculateNum=3` asks the
        // service for the next three trigger times of `scheduleRule`.
        return ResponseBuilder.single(scheduleTaskService.calculateNextExecutionTimes(scheduleType, scheduleRule,
            scheduleStartTime, scheduleEndTime, calculateNum));
    }
}

/*
 * Exposes task instances under /api/v2/tasks/instances: a paged listing, one task with its
 * subtasks and logs, and retry of one task, of a task from a subtask, or of many tasks. Each
 * handler checks a TASK permission before running, hands the work to TaskInstanceManager and wraps
 * the result in the project's response types. The class carries an audit annotation for task
 * management on the task resource type.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.task.engine.constants.TaskStatus;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.task.param.BatchRetryTaskParam;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Follows the tasks that operations return, with their subtasks and logs, and retries failed ones. */
@RestController
@RequestMapping("/api/v2/tasks/instances")
@Tag(name = "Task", description = "任务")
@AuditResource(eventType = EventType.TASK_MANAGEMENT, resourceType = ResourceType.TASK)
public class TaskController {

    /**
     * Does all the task work; the handlers here only map requests and wrap results.
     */
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Reading needs TASK:READ, and every retry below needs TASK:UPDATE.
     */
    @PreAuthorize("hasPermit('TASK:READ')")
    @ApiOperation(summary = "查询任务列表", operationId = "listTaskInstances")
    @GetMapping
    public PaginatedResponse<TaskInstance> listTasks(@RequestParam(required = false) String keyword,
            @RequestParam(required = false) List<TaskStatus> status,
            @Parameter(hidden = true) @PageableDefault(size = 20, sort = "id", direction = Sort.Direction.DESC)
            Pageable pageable) {
        // keyword and status are null when not given and are passed on as such. Without page
        // parameters, 20 tasks come back, highest id first.
        return ResponseBuilder.paginated(taskInstanceManager.listTasks(keyword, status, pageable));
    }

    /**
     * The id path pattern accepts digits only, for example /instances/42, so a non-numeric id
     * matches no handler here.
     */
    @PreAuthorize("hasPermit('TASK:READ')")
    @ApiOperation(summary = "查询任务详情（含子任务及日志）", operationId = "getTaskInstance")
    @GetMapping("/{id:[\\d]+}")
    public SuccessResponse<TaskInstance> getTask(@PathVariable Long id) {
        return ResponseBuilder.single(taskInstanceManager.getTask(id));
    }

    @PreAuthorize("hasPermit('TASK:UPDATE')")
    @ApiOperation(summary = "重试任务", operationId = "retryTask")
    @PostMapping("/{id:[\\d]+}/retry")
    public SuccessResponse<TaskInstance> retryTask(@PathVariable Long id) {
        return ResponseBuilder.single(taskInstanceManager.retryTask(id));
    }

    /**
     * Both path ids must be digits; the manager gets the task id first and the subtask id second.
     */
    @PreAuthorize("hasPermit('TASK:UPDATE')")
    @ApiOperation(summary = "从失败的子任务重试任务", operationId = "retrySubtask")
    @PostMapping("/{id:[\\d]+}/subtasks/{subtaskId:[\\d]+}/retry")
    public SuccessResponse<TaskInstance> retrySubtask(@PathVariable Long id, @PathVariable Long subtaskId) {
        return ResponseBuilder.single(taskInstanceManager.retrySubtask(id, subtaskId));
    }

    @PreAuthorize("hasPermit('TASK:UPDATE')")
    @ApiOperation(summary = "批量重试任务", operationId = "batchRetryTask")
    @PostMapping("/batchRetry")
    public IterableResponse<TaskInstance> batchRetryTask(@Valid @RequestBody BatchRetryTaskParam param) {
        // @Valid checks the body's constraints before this runs. Ids are then retried one call at
        // a time in list order, and the results keep that order. A repeated id is retried once per
        // occurrence. If a call throws, the request ends there without returning the results
        // gathered so far.
        return ResponseBuilder.iterable(param.getTaskInstanceIdList().stream()
                .map(taskInstanceManager::retryTask).toList());
    }
}

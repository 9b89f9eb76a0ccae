package com.veldevel.ocp.core.task.engine.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.task.engine.constants.TaskStatus;
import com.veldevel.ocp.core.task.engine.model.SubtaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.audit.AuditEventService;

import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** The task engine: records a task and its subtasks in the metadb and runs the subtasks in order. */
@Slf4j
@Service
public class TaskInstanceManager {

    private final TaskInstanceRepository taskRepository;

    private final SubtaskInstanceRepository subtaskRepository;

    private final ApplicationContext applicationContext;

    private final ObjectMapper objectMapper;

    private final AuditEventService auditEventService;

    private final ExecutorService executor;

    public TaskInstanceManager(TaskInstanceRepository taskRepository, SubtaskInstanceRepository subtaskRepository,
            ApplicationContext applicationContext, ObjectMapper objectMapper, AuditEventService auditEventService,
            @Value("${ocp.task.engine.pool-size:16}") int poolSize) {
        this.taskRepository = taskRepository;
        this.subtaskRepository = subtaskRepository;
        this.applicationContext = applicationContext;
        this.objectMapper = objectMapper;
        this.auditEventService = auditEventService;
        // At most poolSize tasks (default 16) run at once; the rest wait in the queue.
        this.executor = Executors.newFixedThreadPool(poolSize, new CustomizableThreadFactory("task-engine-"));
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts running tasks and drops queued ones, which stay PENDING in the metadb.
        executor.shutdownNow();
    }

    /** Records a task of the given Subtask beans and context, and starts it after the caller's commit. */
    @SneakyThrows
    public TaskInstance submit(String name, Map<String, ?> context, List<Class<? extends Subtask>> subtasks) {
        TaskInstanceEntity task = new TaskInstanceEntity();
        task.setName(name);
        task.setStatus(TaskStatus.PENDING);
        // The context must serialize to JSON; SneakyThrows rethrows a Jackson failure unchecked.
        task.setContext(objectMapper.writeValueAsString(context));
        task.setCreateTime(OffsetDateTime.now());
        // Without a logged-in user the creator fields stay null.
        task.setCreatorId(SecurityUtils.getCurrentUserId().orElse(null));
        task.setCreatorName(SecurityUtils.getCurrentUserDetails().map(UserDetails::getUsername).orElse(null));
        task = taskRepository.save(task);
        for (int i = 0; i < subtasks.size(); i++) {
            SubtaskInstanceEntity subtask = new SubtaskInstanceEntity();
            subtask.setTaskId(task.getId());
            // seq is the 0-based run order.
            subtask.setSeq(i);
            subtask.setName(subtasks.get(i).getSimpleName());
            // The class name is stored so the run can look the bean up by class.
            subtask.setClassName(subtasks.get(i).getName());
            subtask.setStatus(TaskStatus.PENDING);
            subtask.setRunTimes(0);
            subtaskRepository.save(subtask);
        }
        // Inside a transaction the run starts only after commit, so the worker reads committed
        // rows.
        start(task.getId());
        // Subtasks are not loaded here; getTask returns them.
        return toModel(task, null);
    }

    public TaskInstance getTask(long taskId) {
        return toModel(nullSafeGetTask(taskId), subtaskRepository.findByTaskIdOrderBySeq(taskId));
    }

    /** Tasks whose name holds the keyword, in the given states; either may be empty to not filter. */
    public Page<TaskInstance> listTasks(String keyword, Collection<TaskStatus> statuses, Pageable pageable) {
        // An empty keyword or empty statuses become null, which the query takes as no filter.
        return taskRepository.search(StringUtils.defaultIfEmpty(keyword, null),
                statuses == null || statuses.isEmpty() ? null : statuses, pageable).map(t -> toModel(t, null));
    }

    /** Runs a failed task again from its failed subtask. */
    public TaskInstance retryTask(long taskId) {
        TaskInstanceEntity task = nullSafeGetTask(taskId);
        ExceptionUtils.illegalArgs(task.getStatus() == TaskStatus.FAILED, ErrorCodes.TASK_STATE_INVALID, taskId,
                task.getStatus());
        // Subtasks keep their status and run skips SUCCESSFUL ones, so the task resumes at the
        // failed one.
        task.setStatus(TaskStatus.PENDING);
        task.setErrorMessage(null);
        task.setEndTime(null);
        taskRepository.save(task);
        start(taskId);
        return toModel(task, null);
    }

    /** Runs a failed task again from the given subtask, which must be the one that failed. */
    public TaskInstance retrySubtask(long taskId, long subtaskId) {
        // A subtask of another task is reported as not found.
        SubtaskInstanceEntity subtask = subtaskRepository.findById(subtaskId)
                .filter(s -> s.getTaskId() == taskId)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.TASK_NOT_FOUND, taskId + "/" + subtaskId));
        ExceptionUtils.illegalArgs(subtask.getStatus() == TaskStatus.FAILED, ErrorCodes.TASK_STATE_INVALID,
                subtaskId, subtask.getStatus());
        return retryTask(taskId);
    }

    private TaskInstanceEntity nullSafeGetTask(long taskId) {
        return taskRepository.findById(taskId)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.TASK_NOT_FOUND, taskId));
    }

    private void start(Long taskId) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    // On rollback nothing runs, so a task that was never saved never starts.
                    executor.execute(() -> run(taskId));
                }
            });
        } else {
            executor.execute(() -> run(taskId));
        }
    }

    /** Runs the task's subtasks that have not succeeded yet, in order, stopping at the first that fails. */
    private void run(Long taskId) {
        // A task deleted in between throws on the worker thread.
        TaskInstanceEntity task = taskRepository.findById(taskId).orElseThrow();
        // One map for all subtasks, so each sees what earlier ones put.
        Map<String, Object> values = readContext(task.getContext());
        task.setStatus(TaskStatus.RUNNING);
        // Kept on retry, so the start time is that of the first run.
        if (task.getStartTime() == null) {
            task.setStartTime(OffsetDateTime.now());
        }
        task = taskRepository.save(task);
        // Assumed successful until a subtask fails; with nothing left to run it ends SUCCESSFUL.
        task.setStatus(TaskStatus.SUCCESSFUL);
        for (SubtaskInstanceEntity subtask : subtaskRepository.findByTaskIdOrderBySeq(taskId)) {
            if (subtask.getStatus() == TaskStatus.SUCCESSFUL) {
                continue;
            }
            String error = runSubtask(subtask, values);
            // Set after every subtask, but stored only with the final save.
            task.setContext(writeContext(values));
            if (error != null) {
                task.setStatus(TaskStatus.FAILED);
                // Prefixed with the subtask name and cut to 1024 characters.
                task.setErrorMessage(StringUtils.truncate(subtask.getName() + ": " + error, 1024));
                log.warn("Task {} ({}) failed at subtask {}: {}", taskId, task.getName(), subtask.getName(), error);
                break;
            }
        }
        task.setEndTime(OffsetDateTime.now());
        taskRepository.save(task);
        // Runs after the final status is stored.
        auditEventService.updateAsyncAuditEvents(taskId);
    }

    /** Runs one subtask and records its outcome; returns its error message, or null when it succeeded. */
    private String runSubtask(SubtaskInstanceEntity subtask, Map<String, Object> values) {
        subtask.setStatus(TaskStatus.RUNNING);
        subtask.setStartTime(OffsetDateTime.now());
        subtask.setEndTime(null);
        subtask.setErrorMessage(null);
        // Counts attempts; it is 1 on the first run.
        subtask.setRunTimes(subtask.getRunTimes() + 1);
        // Saved as RUNNING before the bean runs, so progress is visible.
        subtask = subtaskRepository.save(subtask);
        TaskContext context = new TaskContext(subtask.getTaskId(), subtask.getId(), values);
        context.log("run {} of {} starts", subtask.getRunTimes(), subtask.getName());
        String error = null;
        try {
            // A missing class or bean fails the subtask like any other error.
            Subtask bean = (Subtask) applicationContext.getBean(Class.forName(subtask.getClassName()));
            bean.run(context);
            context.log("{} succeeded", subtask.getName());
        } catch (Throwable e) {
            // Falls back to the class name when the message is null or empty.
            error = StringUtils.defaultIfEmpty(e.getMessage(), e.getClass().getName());
            context.log("{} failed: {}", subtask.getName(), error);
            log.info("Subtask {} of task {} failed", subtask.getName(), subtask.getTaskId(), e);
        }
        subtask.setStatus(error == null ? TaskStatus.SUCCESSFUL : TaskStatus.FAILED);
        subtask.setErrorMessage(StringUtils.truncate(error, 1024));
        subtask.setEndTime(OffsetDateTime.now());
        // Appended to earlier runs' log, so retries keep the history.
        subtask.setLog(StringUtils.defaultString(subtask.getLog()) + context.getLog());
        subtaskRepository.save(subtask);
        return error;
    }

    @SneakyThrows
    private Map<String, Object> readContext(String context) {
        // A null context reads as an empty map.
        return context == null ? new HashMap<>() : objectMapper.readValue(context, new TypeReference<>() {});
    }

    @SneakyThrows
    private String writeContext(Map<String, Object> values) {
        return objectMapper.writeValueAsString(values);
    }

    private static TaskInstance toModel(TaskInstanceEntity entity, List<SubtaskInstanceEntity> subtasks) {
        TaskInstance task = new TaskInstance();
        BeanUtils.copyProperties(entity, task);
        if (subtasks != null) {
            task.setSubtasks(subtasks.stream().map(subtask -> {
                SubtaskInstance model = new SubtaskInstance();
                BeanUtils.copyProperties(subtask, model);
                return model;
            }).toList());
        }
        return task;
    }
}

/*
 * Stores schedule definitions and their run history, and fires them. Every create, update and
 * status change goes through save, which validates the param, copies it onto the row and stores
 * the next trigger time computed by next. A scheduled poller takes enabled rows whose next trigger
 * time has passed, runs each through run, which submits a task-engine task and records a schedule
 * instance linking the schedule and task ids, and then moves the next trigger time forward from
 * now. Listing reads all rows in the requested sort, filters them in memory and hands the result
 * to PageUtils for paging.
 */
package com.veldevel.ocp.service.schedule;

import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.schedule.ScheduleTaskEntity;
import com.veldevel.ocp.core.metadb.repo.schedule.ScheduleTaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.schedule.ScheduleTaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.schedule.ScheduleTaskRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.engine.constants.ExpireStrategy;
import com.veldevel.ocp.core.task.engine.constants.ScheduleTaskType;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.PageUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.service.schedule.model.ScheduleTask;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskInstance;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;
import com.veldevel.ocp.service.schedule.model.TaskTemplate;
import com.veldevel.ocp.service.task.model.WrappedTaskInstance;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;

/**
 * Schedules kept in the metadb: each runs its template as a task on its resource at the trigger times of its rule, or
 * by hand; every ocp.schedule-task.check.interval.seconds the due ones run. A trigger time missed by more than that
 * interval runs once (RUN_ONCE) or not (SKIP).
 */
@Service
public class ScheduleTaskService {

    /**
     * Status value that makes a schedule eligible for triggering; with any other status string
     * save stores a null next trigger time.
     */
    private static final String ENABLED = "ENABLED";

    @Autowired
    private ScheduleTaskRepository taskRepository;
    @Autowired
    private ScheduleTaskInstanceRepository instanceRepository;
    @Autowired
    private TaskInstanceRepository taskInstanceRepository;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private DistributedServerManager distributedServerManager;
    @Autowired
    private I18nService i18nService;
    /**
     * Read from the same property as the poller's delay, and also used as the tolerance for
     * lateness: a due time older than this many seconds counts as missed.
     */
    @Value("${ocp.schedule-task.check.interval.seconds:10}")
    private long checkIntervalSeconds;

    public ScheduleTask createScheduleTask(ScheduleTaskParam param) {
        ScheduleTaskEntity entity = new ScheduleTaskEntity();
        // The creation time is set only for new rows; updates reuse the entity loaded by get.
        entity.setCreateTime(OffsetDateTime.now());
        return save(entity, param);
    }

    public ScheduleTask updateScheduleTask(long id, ScheduleTaskParam param) {
        return save(get(id), param);
    }

    public ScheduleTask enableOrDisableTask(long id, String status) {
        ScheduleTaskEntity entity = get(id);
        ScheduleTaskParam param = new ScheduleTaskParam();
        // Rebuilds a param from the stored row so that only the status changes and save reruns the
        // same checks and next-time computation; enabling therefore recomputes from now, and
        // triggers missed while disabled are not run.
        BeanUtils.copyProperties(entity, param);
        param.setStatus(status);
        return save(entity, param);
    }

    public Page<ScheduleTask> listScheduleTasks(String keyword, String keywordMatchType, String status,
            List<String> templateNames, Pageable pageable) {
        // Loads every schedule in the requested sort and filters in memory: keyword through
        // matches, status by exact equality, templates by membership; a null filter accepts
        // everything.
        return PageUtils.page(taskRepository.findAll(pageable.getSort()).stream().filter(e -> matches(e.getName(),
                keyword, keywordMatchType) && (status == null || status.equals(e.getStatus())) && (templateNames
                        == null || templateNames.contains(e.getTemplateName()))).map(this::toModel).toList(), pageable);
    }

    public ScheduleTask getScheduleTask(long id) {
        return toModel(get(id));
    }

    public void deleteScheduleTask(long id) {
        taskRepository.delete(get(id));
    }

    public Page<ScheduleTaskInstance> listScheduleTaskInstances(String keyword, String keywordMatchType, String status,
            List<String> templateNames, Pageable pageable) {
        return PageUtils.page(instanceRepository.findAll(pageable.getSort()).stream().filter(e -> matches(e.getName(),
                keyword, keywordMatchType) && (templateNames == null || templateNames.contains(e.getTemplateName())))
                .map(e -> {
                    ScheduleTaskInstance instance = new ScheduleTaskInstance();
                    BeanUtils.copyProperties(e, instance);
                    // Status comes from the linked task-engine instance, not from the schedule
                    // instance row; when no task row is found, setStatus is not called.
                    taskInstanceRepository.findById(e.getTaskId()).ifPresent(t -> instance.setStatus(t.getStatus()));
                    return instance;
                }).filter(i -> status == null || status.equals(String.valueOf(i.getStatus()))).toList(), pageable);
    }

    /** The templates of the resource type (all when null). */
    public Page<TaskTemplate> listResourceTemplates(String scheduleResourceType, Pageable pageable) {
        // Built from the ScheduleTaskType enum rather than the database, with each description
        // translated on every call through i18nService.
        return PageUtils.page(Arrays.stream(ScheduleTaskType.values()).filter(t -> scheduleResourceType == null
                || scheduleResourceType.equals(t.getResourceType())).map(t -> new TaskTemplate(t.getTaskType(),
                        t.getResourceType(), i18nService.i18n(t.getDescriptionI18nKey()))).toList(), pageable);
    }

    public WrappedTaskInstance triggerScheduleTask(long id) {
        WrappedTaskInstance wrapped = new WrappedTaskInstance();
        // A manual run leaves nextTriggerTime unchanged, so the planned times continue as before,
        // and it runs whatever the schedule's status is.
        wrapped.setId(run(get(id), "MANUAL"));
        return wrapped;
    }

    /** The next calculateNum trigger times of the rule from now, within the start and end times. */
    public List<OffsetDateTime> calculateNextExecutionTimes(ScheduleType scheduleType, String scheduleRule,
            OffsetDateTime scheduleStartTime, OffsetDateTime scheduleEndTime, Integer calculateNum) {
        List<OffsetDateTime> times = new ArrayList<>();
        OffsetDateTime time = OffsetDateTime.now();
        // Each time found becomes the next "after", so the times strictly increase; the loop stops
        // at calculateNum or once next returns null. A ONCE rule with a future start yields a
        // single time, because the second call gets after equal to start and start.isAfter(start)
        // is false.
        while (times.size() < calculateNum && (time = next(scheduleType, scheduleRule, scheduleStartTime,
                scheduleEndTime, time)) != null) {
            times.add(time);
        }
        return times;
    }

    @Scheduled(initialDelayString = "${ocp.schedule-task.check.interval.seconds:10}",
            fixedDelayString = "${ocp.schedule-task.check.interval.seconds:10}", timeUnit = TimeUnit.SECONDS)
    public void triggerDueTasks() {
        // A read-only server neither runs nor advances any schedule.
        if (distributedServerManager.isReadOnly()) {
            return;
        }
        OffsetDateTime now = OffsetDateTime.now();
        for (ScheduleTaskEntity entity : taskRepository.findByStatusAndNextTriggerTimeLessThanEqual(ENABLED, now)) {
            // Lateness is measured in whole seconds from the stored trigger time. With a 10-second
            // interval, a trigger due at 12:00:00 and seen at 12:00:08 runs; seen at 12:00:25 it
            // runs only under RUN_ONCE and is dropped under SKIP.
            if (entity.getExpireStrategy() == ExpireStrategy.RUN_ONCE || Duration.between(entity.getNextTriggerTime(),
                    now).getSeconds() <= checkIntervalSeconds) {
                run(entity, "SCHEDULED");
            }
            // The next time is computed from now, not from the missed time, so however many
            // triggers were missed, each pass runs a schedule at most once; for ONCE, or past the
            // end time, this stores null.
            entity.setNextTriggerTime(next(entity.getScheduleType(), entity.getScheduleRule(),
                    entity.getScheduleStartTime(), entity.getScheduleEndTime(), now));
            taskRepository.save(entity);
        }
    }

    private Long run(ScheduleTaskEntity entity, String triggerType) {
        // The submitted task always holds a single ClusterMajorCompactionSubtask with resourceId
        // as its only parameter, whatever the schedule's templateName.
        TaskInstance task = taskInstanceManager.submit("Schedule task " + entity.getName(), Map.of("resourceId",
                entity.getResourceId()), List.of(ClusterMajorCompactionSubtask.class));
        ScheduleTaskInstanceEntity instance = new ScheduleTaskInstanceEntity();
        // id is excluded so the schedule's id does not become the instance's own id; the schedule
        // id is stored in scheduleTaskId instead.
        BeanUtils.copyProperties(entity, instance, "id");
        instance.setScheduleTaskId(entity.getId());
        instance.setTaskId(task.getId());
        instance.setTriggerType(triggerType);
        // The trigger time is the moment the run was submitted, not the planned nextTriggerTime;
        // triggerType is whatever the caller passes, MANUAL or SCHEDULED here.
        instance.setTriggerTime(OffsetDateTime.now());
        instanceRepository.save(instance);
        return task.getId();
    }

    private ScheduleTask save(ScheduleTaskEntity entity, ScheduleTaskParam param) {
        // Requires a name, a schedule type and a templateName equal to the taskType of some
        // ScheduleTaskType.
        ExceptionUtils.illegalArgs(param.getName() != null && param.getScheduleType() != null && Arrays.stream(
                ScheduleTaskType.values()).anyMatch(t -> t.getTaskType().equals(param.getTemplateName())),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "name, scheduleType and templateName");
        // The cluster lookup by resourceId runs before anything is copied onto the entity; its
        // return value is not used.
        clusterDaoManager.nullSafeGetCluster(param.getResourceId());
        // copyProperties copies every matching property, nulls included, so a field left null in
        // the param clears the stored value on update.
        BeanUtils.copyProperties(param, entity);
        // Status defaults to ENABLED and expireStrategy to SKIP when the param leaves them null.
        entity.setStatus(param.getStatus() == null ? ENABLED : param.getStatus());
        entity.setExpireStrategy(param.getExpireStrategy() == null ? ExpireStrategy.SKIP : param.getExpireStrategy());
        // The next time is computed even for a disabled schedule, so an invalid rule is rejected
        // whatever the status; only an ENABLED schedule stores it.
        OffsetDateTime next = next(param.getScheduleType(), param.getScheduleRule(), param.getScheduleStartTime(),
                param.getScheduleEndTime(), OffsetDateTime.now());
        entity.setNextTriggerTime(ENABLED.equals(entity.getStatus()) ? next : null);
        return toModel(taskRepository.save(entity));
    }

    /** The rule's first trigger time after the time, not before the start, or null past the end. */
    private static OffsetDateTime next(ScheduleType type, String rule, OffsetDateTime start, OffsetDateTime end,
            OffsetDateTime after) {
        // When start lies ahead, searching from one nanosecond before it lets a cron rule fire
        // exactly at start, since CronExpression.next returns only times strictly after its
        // argument. Example: with start 12:00, after 11:00 and rule "0 0 * * * *", the result is
        // 12:00, not 13:00.
        OffsetDateTime from = start != null && start.isAfter(after) ? start.minusNanos(1) : after;
        OffsetDateTime next;
        try {
            if (type == ScheduleType.CRONTAB_SCHEDULE) {
                // Invalid cron text throws IllegalArgumentException, which the catch below
                // rethrows as an illegal scheduleRule.
                next = CronExpression.parse(rule).next(from);
            } else if (type == ScheduleType.ONCE) {
                // ONCE ignores the rule and fires at start only while start is still after the
                // given time; a null start throws NullPointerException, which is reported the same
                // way.
                next = start.isAfter(after) ? start : null;
            } else {
                // Any other type reads the rule as an interval in seconds that must be positive;
                // non-numeric text throws NumberFormatException, an IllegalArgumentException.
                long seconds = Long.parseLong(rule);
                ExceptionUtils.illegalArgs(seconds > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "interval " + rule);
                OffsetDateTime anchor = start == null ? after : start;
                // Without a start, the interval counts from the given time, so the result is after
                // plus one interval. Otherwise it is the first anchor + k·interval strictly after
                // from: with start 12:00:00, rule "300" and after 12:07:10, 430 s / 300 is 1, plus
                // one is 2, giving 12:10:00; after exactly 12:10:00 gives 12:15:00.
                next = from.isBefore(anchor) ? anchor : anchor.plusSeconds((Duration.between(anchor, from)
                        .getSeconds() / seconds + 1) * seconds);
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            throw ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "scheduleRule " + rule);
        }
        // A time past the end, or no time at all, becomes null; a time equal to the end still
        // counts.
        return next == null || end != null && next.isAfter(end) ? null : next;
    }

    private static boolean matches(String name, String keyword, String matchType) {
        // A null keyword matches everything; EXACT in any case compares whole names, and any other
        // match type, null included, is a case-sensitive substring test.
        return keyword == null || ("EXACT".equalsIgnoreCase(matchType) ? name.equals(keyword) : name.contains(keyword));
    }

    private ScheduleTaskEntity get(long id) {
        return taskRepository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                "schedule task " + id));
    }

    private ScheduleTask toModel(ScheduleTaskEntity entity) {
        return Beans.copy(entity, new ScheduleTask());
    }
}

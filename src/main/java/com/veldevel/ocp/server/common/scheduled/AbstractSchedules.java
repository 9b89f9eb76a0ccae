/*
 * Runs subclass methods as scheduled jobs whose timing comes from configuration. Spring hands the
 * task registrar to configureTasks during scheduling setup, and registration happens later, in
 * onApplicationReady, at most once. Each public method of the concrete class is matched to a
 * config key, either its OcpScheduled annotation value or its own name, and wrapped in a runnable
 * that invokes it reflectively. Each enabled match is then added to the registrar as a
 * fixed-delay, fixed-rate or cron task. Every run first asks the DistributedServerManager bean
 * whether the server is read-only, and skips the method body if so.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.server.common.config.scheduled.ScheduledTaskConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.FixedRateTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Slf4j
public abstract class AbstractSchedules implements SchedulingConfigurer {

    /**
     * Volatile so that the registrar written by configureTasks is visible to whichever thread
     * later runs onApplicationReady.
     */
    private volatile ScheduledTaskRegistrar taskRegistrar;

    /**
     * Set once registration starts, so a repeated ready event cannot add the same tasks twice, and
     * cleared again if registration throws.
     */
    private final AtomicBoolean registrationDone = new AtomicBoolean(false);

    /**
     * Label placed at the start of each registration log line.
     */
    abstract String getGroupName();


    @Override
    public void configureTasks(@NotNull ScheduledTaskRegistrar taskRegistrar) {
        // Only stores the registrar and adds no tasks here, because the configs are read later, in
        // onApplicationReady.
        this.taskRegistrar = taskRegistrar;
    }

    /**
     * Register scheduled tasks after application is ready.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        String taskGroup = getGroupName();

        // if taskRegistrar is null, registration has failed
        if (taskRegistrar == null) {
            log.error("{}, taskRegistrar is null, register tasks failed!", taskGroup);
            return;
        }

        // compareAndSet lets exactly one caller through, and any later ready event returns here
        // without registering duplicates.
        if (!registrationDone.compareAndSet(false, true)) {
            log.warn("{}, scheduler tasks had already been registered.", taskGroup);
            return;
        }

        try {
            log.info("{}, register scheduler tasks started.", taskGroup);
            registerTasks(taskRegistrar);
            log.info("{}, register scheduler tasks finished.", taskGroup);
        } catch (RuntimeException e) {
            // Clearing the flag lets a later ready event retry, and rethrowing keeps the failure
            // visible to the event publisher.
            registrationDone.set(false);
            log.error("{}, register scheduler tasks failed, tasksRegistrationDone reset for possible retry.",
                    taskGroup, e);
            throw e;
        }
    }

    /**
     * Returns the fixed delay, else the fixed rate, else a default value.
     */
    long adaptTimeout(ScheduledTaskConfig.ScheduledConf scheduledConf) {
        Validate.notNull(scheduledConf, "ScheduledConf must not be null");
        // The values are returned in the config's own time unit without conversion. For example,
        // fixedDelay 30 with fixedRate 60 returns 30, and fixedDelay 0 with fixedRate 60 returns
        // 60.
        if (scheduledConf.getFixedDelay() > 0) {
            return scheduledConf.getFixedDelay();
        }
        if (scheduledConf.getFixedRate() > 0) {
            return scheduledConf.getFixedRate();
        }
        // default timeout
        return 10L;
    }


    /**
     * Return schedule configs to build schedule tasks, keyed by the schedule method name or the value of its
     * OcpScheduled annotation.
     */
    Map<String, ScheduledTaskConfig.ScheduledConf> getConfigMap() {
        // An empty map builds no tasks, so a subclass must override this to schedule anything.
        return Collections.emptyMap();
    }

    /**
     * Builds a definition for every public method whose config name is a key in getConfigMap, then
     * warns about keys that no method claimed.
     */
    List<OcpScheduledTaskDef> scheduledTasks() {
        Map<String, ScheduledTaskConfig.ScheduledConf> conf = getConfigMap();
        List<OcpScheduledTaskDef> lst = new ArrayList<>();
        Set<String> boundKeys = new HashSet<>();
        Class<?> clazz = this.getClass();
        // getMethods returns only public methods, including inherited ones, so a scheduled method
        // must be public, and methods with no matching key are ignored.
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            String methodName = method.getName();
            String confName;
            ScheduledTaskConfig.OcpScheduled annotation = method.getAnnotation(ScheduledTaskConfig.OcpScheduled.class);
            // An annotation value replaces the method name as the lookup key, so a method named
            // purge annotated with value cleanup binds to key cleanup.
            if (annotation != null && annotation.value() != null) {
                confName = annotation.value();
                log.info("Ocp scheduled task specified config name, methodName={}, configName={}", methodName,
                        confName);
            } else {
                confName = methodName;
            }
            // If two methods resolve to the same key, each gets its own task sharing that one
            // config.
            if (conf.containsKey(confName)) {
                boundKeys.add(confName);
                // The task is named after the method, not the config key, and the method is called
                // on this instance with no arguments. Access or invocation errors are logged and
                // rethrown wrapped in RuntimeException.
                lst.add(new OcpScheduledTaskDef(methodName, conf.get(confName), () -> {
                    try {
                        method.invoke(this);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        log.warn("Schedule task failed, methodName={}, confName={}", methodName, confName);
                        throw new RuntimeException(e);
                    }
                }));
            }
        }
        // Keys left unbound are only warned about and never scheduled.
        for (String key : conf.keySet()) {
            if (!boundKeys.contains(key)) {
                log.warn("Exist un-bounded config, configKey={}", key);
            }
        }
        return lst;
    }

    private void registerTasks(ScheduledTaskRegistrar taskRegistrar) {
        List<OcpScheduledTaskDef> scheduledTasks = scheduledTasks();
        log.info("Scheduled tasks size={}", scheduledTasks.size());
        for (OcpScheduledTaskDef def : scheduledTasks) {
            ScheduledTaskConfig.ScheduledConf c = def.getConf();
            // The read-only wrapper is applied before the enabled check, and disabled tasks are
            // skipped entirely and never reach the registrar.
            Runnable r = executeIfNotReadOnly(def.getRunnable());
            if (!c.isEnabled()) {
                log.info("Scheduled task is disabled, name={}, conf={}", def.getName(), c);
                continue;
            }
            log.info("Add scheduled task, name={}, conf={}", def.getName(), c);
            // For FIX_DELAY and FIX_RATE, the config's time unit converts both values to
            // milliseconds, so unit MINUTES with initialDelay 2 and interval 5 gives 120000 ms and
            // 300000 ms. CRON passes the expression unchanged.
            switch (c.getType()) {
                case FIX_DELAY:
                    long initialDelayMillis = c.getTimeUnit().toMillis(c.getInitialDelay());
                    long intervalMills = c.getTimeUnit().toMillis(c.getFixedDelay());
                    FixedDelayTask fixedDelayTask = new FixedDelayTask(r, intervalMills, initialDelayMillis);
                    taskRegistrar.scheduleFixedDelayTask(fixedDelayTask);
                    break;
                case FIX_RATE:
                    initialDelayMillis = c.getTimeUnit().toMillis(c.getInitialDelay());
                    intervalMills = c.getTimeUnit().toMillis(c.getFixedRate());
                    FixedRateTask fixedRateTask = new FixedRateTask(r, intervalMills, initialDelayMillis);
                    taskRegistrar.scheduleFixedRateTask(fixedRateTask);
                    break;
                case CRON:
                    taskRegistrar.scheduleCronTask(new CronTask(r, c.getCron()));
                    break;
            }
        }
    }

    /**
     * Holder tying a task name to its config and to the runnable that calls the bound method.
     */
    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    static class OcpScheduledTaskDef {
        private String name;
        private ScheduledTaskConfig.ScheduledConf conf;
        private Runnable runnable;
    }

    @NotNull
    private static Runnable executeIfNotReadOnly(Runnable runnable) {
        // The read-only state is checked on every run rather than at registration, so tasks resume
        // once the server stops being read-only.
        return () -> {
            if (!getDistributedManager().isReadOnly()) {
                runnable.run();
            }
        };
    }

    private static DistributedServerManager getDistributedManager() {
        // The manager bean is looked up anew on every call.
        return BeanUtils.getBean(DistributedServerManager.class);
    }
}

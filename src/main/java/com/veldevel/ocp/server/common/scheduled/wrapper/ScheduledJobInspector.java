/*
 * Runs after each Spring bean is initialized and records one ScheduledJobInfo for every public
 * Scheduled method on the bean's user class. The info copies the schedule settings and marks the
 * job as async when Async is found on the method or the class. The mode is DISTRIBUTED for Shard
 * and GLOBAL for DistributedLock. Startup fails with an exception when a method carries both
 * annotations. The bean is returned unchanged, so the inspection only adds entries to
 * ScheduledJobRecorder.
 */
package com.veldevel.ocp.server.common.scheduled.wrapper;

import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.common.DistributedLock;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class ScheduledJobInspector implements BeanPostProcessor {

    @Autowired
    private ScheduledJobRecorder scheduledJobRecorder;

    @NotNull
    @Override
    public Object postProcessAfterInitialization(@NotNull Object bean, @NotNull String beanName) throws BeansException {

        // Uses the user class so that a proxied bean yields the same simple class name the aspect
        // later puts into job ids.
        Class<?> targetClass = ClassUtils.getUserClass(bean);

        // getMethods returns public methods only, inherited ones included, so a non-public
        // Scheduled method gets no info entry.
        Method[] methods = targetClass.getMethods();
        for (Method method : methods) {
            // getAnnotation matches only the annotation placed directly on the method; a
            // meta-annotated method is skipped here.
            Scheduled scheduled = method.getAnnotation(Scheduled.class);
            if (scheduled == null) {
                continue;
            }

            // Same id scheme as ScheduledJobAspect.getJobId; if either side changes, infos and
            // records stop matching.
            String jobId = ScheduledJobInfo.generateJobId(targetClass.getSimpleName(), method.getName());
            ScheduledJobInfo info = ScheduledJobInfo.builder()
                .jobId(jobId)
                .cron(scheduled.cron())
                .fixedRate(scheduled.fixedRate())
                .fixedRateString(scheduled.fixedRateString())
                .fixedDelay(scheduled.fixedDelay())
                .fixedDelayString(scheduled.fixedDelayString())
                .initialDelay(scheduled.initialDelay())
                .timeUnit(scheduled.timeUnit().toString())
                .build();

            // findMergedAnnotation also finds Async through meta-annotations and inheritance,
            // unlike the direct lookups used for Shard and the rest.
            Async methodAsync = AnnotatedElementUtils.findMergedAnnotation(method, Async.class);
            Async classAsync = AnnotatedElementUtils.findMergedAnnotation(targetClass, Async.class);
            if (methodAsync != null || classAsync != null) {
                info.setAsync(true);
            }

            Shard shardAnnotation = method.getAnnotation(Shard.class);
            DistributedLock distributedLock = method.getAnnotation(DistributedLock.class);
            // Throwing here from a bean post-processor aborts context startup, so an invalid
            // combination fails fast and never runs.
            if (shardAnnotation != null && distributedLock != null) {
                throw new IllegalStateException(String.format(
                        "Invalid scheduled method %s#%s: @Scheduled cannot be combined with both @Shard and @DistributedLock",
                        targetClass.getName(), method.getName()));
            }
            // When neither annotation is present, the mode stays at whatever ScheduledJobInfo
            // defaults to.
            if (shardAnnotation != null) {
                info.setMode(ScheduledJobInfo.JobMode.DISTRIBUTED);
            }
            if (distributedLock != null) {
                info.setMode(ScheduledJobInfo.JobMode.GLOBAL);
            }
            // A bean whose class repeats an id replaces the earlier entry, because the recorder
            // keys infos by job id.
            scheduledJobRecorder.addJobInfo(info);
        }

        return bean;
    }
}

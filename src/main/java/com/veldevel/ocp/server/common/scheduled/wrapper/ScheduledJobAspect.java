/*
 * Wraps every Scheduled method in the com.veldevel.ocp packages so that each run is timed and
 * recorded through ScheduledJobWrapper. Methods without Shard simply proceed inside the wrapper.
 * For sharded methods, the wrapper's job first computes this node's share of items and notes the
 * count and ids in the run's exec info. It then publishes the items in ShardContext for the method
 * to read and clears them once the method returns or throws.
 */
package com.veldevel.ocp.server.common.scheduled.wrapper;

import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.core.sharding.annotation.ShardExecutor;
import com.veldevel.ocp.service.app.model.ScheduledJobInfo;

import java.lang.reflect.Method;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Order sets this aspect's precedence against other advice on the same method, such as the
 * distributed-lock handling.
 */
@Aspect
@Component
@Order(10)
public class ScheduledJobAspect {

    @Autowired
    private ScheduledJobWrapper scheduledJobWrapper;

    @Autowired
    private ShardExecutor shardExecutor;


    /**
     * Matches on the Scheduled annotation placed directly on a method, but only for types under
     * com.veldevel.ocp.
     */
    @Pointcut("within(com.veldevel.ocp..*) && @annotation(org.springframework.scheduling.annotation.Scheduled)")
    public void scheduledMethod() {}

    @Around("scheduledMethod()")
    public Object aroundScheduledJobExecution(ProceedingJoinPoint joinPoint) throws Throwable {

        // The id is built the same way ScheduledJobInspector builds it, so records line up with
        // the recorded job info.
        String jobId = getJobId(joinPoint);
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        // Reads Shard from the reflected signature method; when it is absent the run is recorded
        // without any shard handling.
        Shard shard = method.getAnnotation(Shard.class);
        if (shard == null) {
            return scheduledJobWrapper.executeWithRecord(jobId, joinPoint::proceed);
        } else {
            return scheduledJobWrapper.executeWithRecord(jobId, () -> {
                try {
                    // Asks the shard executor for this node's slice of entities of the type named
                    // in Shard, using the mode the annotation sets.
                    List<?> shardedItems = shardExecutor.computeShard(shard.by(), shard.mode());
                    List<Long> shardedIds = shardExecutor.extractIds(shard.by(), shardedItems);
                    // Goes into the run's exec info, so a successful record shows which ids this
                    // node handled, e.g. "shard by ..., shardCount=2, shardIds=[3, 7]".
                    scheduledJobWrapper.appendExecInfoContext("shard by " + shard.by() + ", shardCount="
                            + shardedItems.size() + ", shardIds=" + shardedIds);
                    // Set inside the try, so the finally below clears the context even when the
                    // shard computation or the method throws.
                    ShardContext.set(shardedItems);
                    return joinPoint.proceed();
                } finally {
                    ShardContext.clear();
                }
            });
        }

    }

    private String getJobId(ProceedingJoinPoint joinPoint) {
        // getUserClass removes a Spring proxy subclass, so the id uses the declared class name
        // rather than a generated one.
        Class<?> userClass = ClassUtils.getUserClass(joinPoint.getTarget().getClass());
        String className = userClass.getSimpleName();
        String methodName = joinPoint.getSignature().getName();
        return ScheduledJobInfo.generateJobId(className, methodName);
    }

}

/*
 * Runs each method annotated with DistributedLock under a lock named by the annotation, leased for
 * lockAtMostFor seconds. A taken lock fails the call at once with LockNotAcquiredException. After
 * the method returns or throws, the lock is freed unless lockAtLeastFor has not yet passed.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.distributed.lock.LockKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.distributed.lock.LockNotAcquiredException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(20)
@RequiredArgsConstructor
public class DistributedLockAspect {

    private final LockManager lockManager;

    @Around("within(com.veldevel.ocp..*) && @annotation(distributedLock)")
    public Object aroundLocked(ProceedingJoinPoint joinPoint, DistributedLock distributedLock) throws Throwable {
        String key = LockKeys.globalKey(distributedLock.value());
        Lock lock = lockManager.obtain(key, distributedLock.lockAtMostFor());
        // tryLock does not wait, so a concurrent run elsewhere makes this call fail rather than
        // queue.
        if (!lock.tryLock()) {
            throw new LockNotAcquiredException(key);
        }
        long startMillis = System.currentTimeMillis();
        try {
            return joinPoint.proceed();
        } finally {
            // Example: lockAtLeastFor 60 and a 20 s run leave 40000 ms, renewed below as (40000 +
            // 999) ms = 40 s; 40001 ms rounds up to 41 s, so the lease never ends early.
            long remainingMillis = TimeUnit.SECONDS.toMillis(distributedLock.lockAtLeastFor())
                    - (System.currentTimeMillis() - startMillis);
            if (remainingMillis > 0) {
                // Kept until lockAtLeastFor is over; retaking it here renews the lease to the remaining time.
                lockManager.obtain(key, (int) TimeUnit.MILLISECONDS.toSeconds(remainingMillis + 999)).tryLock();
            } else {
                // With the default lockAtLeastFor of 0 the remaining time is never positive, so
                // the lock is released at once.
                lock.unlock();
            }
        }
    }
}

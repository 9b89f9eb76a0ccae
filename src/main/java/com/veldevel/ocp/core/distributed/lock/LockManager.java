/*
 * Grants named in-process locks that expire: obtain maps each key to one shared LeaseLock and
 * wraps it in a Lock handle that carries the lease length. Acquiring records the holding thread
 * and an expiry time, and a waiter takes over once that lease has run out, even if the holder
 * never unlocked. Release must come from the holding thread and wakes all waiters. All state lives
 * in this JVM.
 */
package com.veldevel.ocp.core.distributed.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.springframework.stereotype.Component;

/** Hands out named locks with a lease. */
@Component
public class LockManager {

    /**
     * Entries are never removed, so a key keeps one state object and every handle for it contends
     * on the same monitor.
     */
    private final Map<String, LeaseLock> locks = new ConcurrentHashMap<>();

    /** Returns the lock of the key; once taken, it is held until unlocked or for expireSeconds. */
    public Lock obtain(String key, int expireSeconds) {
        return locks.computeIfAbsent(key, k -> new LeaseLock()).withLease(expireSeconds);
    }

    /** The shared state of one key: who holds it and until when. */
    private static final class LeaseLock {

        /**
         * null when free; after expiry it can stay set until another thread takes over.
         */
        private Thread owner;

        /**
         * Wall-clock millis at which the current hold lapses.
         */
        private long expireAtMillis;

        Lock withLease(int expireSeconds) {
            return new LeaseHandle(this, TimeUnit.SECONDS.toMillis(expireSeconds));
        }

        /**
         * The owning thread re-entering just renews the lease, with no hold count. A waiter sleeps
         * until the earlier of its deadline and the lease end: with waitMillis 500 and 200 ms of
         * lease left, it wakes after 200 ms and takes the lock.
         */
        synchronized boolean tryAcquire(long leaseMillis, long waitMillis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + waitMillis;
            while (owner != null && owner != Thread.currentThread()) {
                long now = System.currentTimeMillis();
                if (now >= expireAtMillis) {
                    // the holder's lease ran out: the lock is free again
                    break;
                }
                if (now >= deadline) {
                    return false;
                }
                // notifyAll in release ends the wait early; the loop re-checks because wakeups can
                // also be spurious.
                wait(Math.min(deadline, expireAtMillis) - now);
            }
            // Reached when the lock is free, already ours or expired; the lease restarts from now.
            owner = Thread.currentThread();
            expireAtMillis = System.currentTimeMillis() + leaseMillis;
            return true;
        }

        synchronized void release() {
            // Also throws for a holder whose lease expired and was taken over, so a late unlock
            // cannot free the new owner's lock.
            if (owner != Thread.currentThread()) {
                throw new IllegalMonitorStateException("lock not held by current thread");
            }
            owner = null;
            notifyAll();
        }
    }

    /** The Lock view of a key with the lease length asked for in obtain. */
    private record LeaseHandle(LeaseLock state, long leaseMillis) implements Lock {

        @Override
        public void lock() {
            try {
                lockInterruptibly();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for lock", e);
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            // A huge wait blocks until the lock is free or expired; halving Long.MAX_VALUE keeps
            // now plus the wait from overflowing a long.
            state.tryAcquire(leaseMillis, Long.MAX_VALUE / 2);
        }

        @Override
        public boolean tryLock() {
            try {
                // Zero wait: fails at once when another thread holds an unexpired lease.
                return state.tryAcquire(leaseMillis, 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return state.tryAcquire(leaseMillis, unit.toMillis(time));
        }

        @Override
        public void unlock() {
            state.release();
        }

        @Override
        public Condition newCondition() {
            // Conditions would need the monitor of LeaseLock, which the handle does not expose.
            throw new UnsupportedOperationException("conditions are not supported by lease locks");
        }
    }
}

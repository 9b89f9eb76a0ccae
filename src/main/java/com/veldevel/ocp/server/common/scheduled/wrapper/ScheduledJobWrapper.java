/*
 * Runs one scheduled job body and turns each run into a ScheduledJobRecord that is handed to
 * ScheduledJobRecorder. It records the start and end times, the duration and a status of SUCCESS,
 * SKIPPED or FAILED. When the server is read-only, the job is not run and a zero-length SKIPPED
 * record is stored instead. A per-thread exec-info string gathers notes during the run, such as
 * the aspect's shard summary or an error text, and is cleared after every run. Exceptions are
 * recorded and then rethrown to the caller.
 */
package com.veldevel.ocp.server.common.scheduled.wrapper;

import com.veldevel.ocp.core.distributed.lock.LockNotAcquiredException;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord;

import java.time.Duration;
import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ScheduledJobWrapper {

    /**
     * Number of stack frames used to describe an exception whose message is blank.
     */
    private static final int STACK_PREVIEW_LINES = 10;

    /**
     * Upper bound on the length of an exception-derived exec-info string, the three-character
     * "..." marker included.
     */
    private static final int EXEC_INFO_MAX_LEN = 1024;

    /**
     * Defaults to false; when it is off, runs are recorded but not logged.
     */
    @Value("${ocp.scheduled.job.stats.log.enabled:false}")
    private boolean logEnabled;

    @Autowired
    private ScheduledJobRecorder scheduledJobRecorder;

    @Autowired
    private DistributedServerManager distributedServerManager;

    /**
     * Per-thread, because each job body appends to it on the thread that runs it; it is removed
     * after every run so the next job on that thread starts empty.
     */
    private final ThreadLocal<String> execInfoContext = new ThreadLocal<>();

    public Object executeWithRecord(String jobId, ThrowableSupplier<Object> job) throws Throwable {
        // Checked before any timing starts, so a read-only node stores a SKIPPED record with 0 ms
        // and never calls the job.
        if (distributedServerManager.isReadOnly()) {
            recordSkipped(jobId, "Skipped in read-only mode");
            return null;
        }
        ScheduledJobRecord record = new ScheduledJobRecord();

        LocalDateTime startTime = LocalDateTime.now();
        record.setStartTime(startTime);
        try {
            Object result = job.get();
            record.setStatus(ScheduledJobRecord.ExecutionStatus.SUCCESS);
            // On success, the record keeps whatever was appended during the run, e.g. the shard
            // summary, or null if nothing was appended.
            record.setExecInfo(execInfoContext.get());
            return result;
        } catch (LockNotAcquiredException ex) {
            record.setStatus(ScheduledJobRecord.ExecutionStatus.SKIPPED);
            record.setExecInfo(appendExecInfoContext(ex.getMessage()));
            // Rethrown so the caller still sees the exception after it has been recorded.
            throw ex;
        } catch (Throwable t) {
            record.setStatus(ScheduledJobRecord.ExecutionStatus.FAILED);
            // The error text is joined to any notes already gathered, so a sharded run that fails
            // keeps its shard summary in front of the error.
            record.setExecInfo(appendExecInfoContext(buildExecInfo(t)));
            throw t;
        } finally {
            LocalDateTime endTime = LocalDateTime.now();
            record.setEndTime(endTime);
            // Measured from the captured start and end timestamps, so a run that throws still gets
            // its duration recorded.
            record.setDurationMs(Duration.between(startTime, endTime).toMillis());
            // Stored in the finally block, so every outcome produces exactly one record.
            scheduledJobRecorder.addRecord(jobId, record);
            // Must come after the catch blocks have read the context; clearing it earlier would
            // drop their notes.
            execInfoContext.remove();
            if (logEnabled) {
                logExecution(jobId, record);
            }
        }
    }

    /**
     * Builds a zero-duration SKIPPED record for a run that never started and stores it like any
     * other run.
     */
    public void recordSkipped(String jobId, String execInfo) {
        ScheduledJobRecord record = new ScheduledJobRecord();
        LocalDateTime now = LocalDateTime.now();
        record.setStartTime(now);
        record.setEndTime(now);
        record.setDurationMs(0);
        record.setStatus(ScheduledJobRecord.ExecutionStatus.SKIPPED);
        record.setExecInfo(execInfo);
        scheduledJobRecorder.addRecord(jobId, record);
        if (logEnabled) {
            logExecution(jobId, record);
        }
    }

    /**
     * Each status logs at its own level: successes at info, skips at debug and failures at warn
     * with the exec info.
     */
    private void logExecution(String jobId, ScheduledJobRecord record) {
        if (record.getStatus() == ScheduledJobRecord.ExecutionStatus.SUCCESS) {
            if (log.isInfoEnabled()) {
                log.info("Scheduled job [{}] executed successfully, duration: {}ms",
                    jobId, record.getDurationMs());
            }
        } else if (record.getStatus() == ScheduledJobRecord.ExecutionStatus.SKIPPED) {
            if (log.isDebugEnabled()) {
                log.debug("Scheduled job [{}] skipped (not executed on this node), duration: {}ms",
                    jobId, record.getDurationMs());
            }
        } else { // FAILED
            if (log.isWarnEnabled()) {
                log.warn("Scheduled job [{}] execution failed, duration: {}ms, error: {}",
                    jobId, record.getDurationMs(), record.getExecInfo());
            }
        }
    }

    /**
     * A message that is not blank is used as it is, cut to EXEC_INFO_MAX_LEN.
     */
    private String buildExecInfo(Throwable throwable) {
        String message = throwable.getMessage();
        if (StringUtils.isNotBlank(message)) {
            return truncateExecInfo(message);
        }

        // if message is blank, we use the exception class and stack trace as the content
        StringBuilder sb = new StringBuilder(throwable.getClass().getSimpleName());
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        // Guards against a null or short stack trace; a trace with 3 frames gives the class name
        // plus 3 frames, one with 40 frames gives 10.
        int lineCount = Math.min(STACK_PREVIEW_LINES, stackTrace == null ? 0 : stackTrace.length);
        for (int i = 0; i < lineCount; i++) {
            // Gives the form "IllegalStateException @ first frame <- second frame <- ...",
            // innermost frame first.
            sb.append(i == 0 ? " @ " : " <- ")
                    .append(stackTrace[i]);
        }
        return truncateExecInfo(sb.toString());
    }

    /**
     * A string of 1500 characters becomes its first 1021 characters plus "...", 1024 in total. A
     * null input has length 0 and is returned as it is.
     */
    private String truncateExecInfo(String execInfo) {
        if (StringUtils.length(execInfo) <= EXEC_INFO_MAX_LEN) {
            return execInfo;
        }
        return execInfo.substring(0, EXEC_INFO_MAX_LEN - 3) + "...";
    }

    /**
     * Adds a note to this thread's exec info and returns the joined text, which the catch blocks
     * store directly in the record.
     */
    public String appendExecInfoContext(String execInfo) {
        String old = execInfoContext.get();
        // An empty note changes nothing and returns the current context, which may be null.
        if (StringUtils.isEmpty(execInfo)) {
            return old;
        }
        // Notes are joined with "; ", so "shard by X" followed by "timeout" becomes "shard by X;
        // timeout".
        String ctx = StringUtils.isEmpty(old) ? execInfo : old + "; " + execInfo;
        execInfoContext.set(ctx);
        return ctx;
    }

    /**
     * A supplier that may throw any Throwable, so joinPoint::proceed and the sharding lambda can
     * be passed as the job without wrapping checked exceptions.
     */
    @FunctionalInterface
    public interface ThrowableSupplier<T> {

        T get() throws Throwable;

    }

}

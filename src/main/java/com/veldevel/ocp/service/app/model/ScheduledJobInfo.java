package com.veldevel.ocp.service.app.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A scheduled job of this server as declared by its @Scheduled method: its trigger and how it runs
 * across the servers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledJobInfo {

    private String jobId;

    private String cron;

    private long fixedRate;

    private String fixedRateString;

    private long fixedDelay;

    private String fixedDelayString;

    private long initialDelay;

    /**
     * Unit of the delays and rate above.
     */
    private String timeUnit;

    /**
     * Whether the method is @Async, so a run returns before its work ends.
     */
    private boolean async;

    @Builder.Default
    private JobMode mode = JobMode.LOCAL;

    /**
     * The id of a job: the simple name of its class and its method name.
     */
    public static String generateJobId(String className, String methodName) {
        return className + "." + methodName;
    }

    /**
     * How a job runs across the servers.
     */
    public enum JobMode {
        /** Every server runs it in full. */
        LOCAL,
        /** Every server runs it on its share of the rows (@Shard). */
        DISTRIBUTED,
        /** One server at a time runs it, under a distributed lock. */
        GLOBAL
    }
}

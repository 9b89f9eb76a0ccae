/*
 * Holds one job's schedule settings under the scheduling annotation's attribute names, plus its
 * mode, which the builder defaults to LOCAL.
 */
package com.veldevel.ocp.service.app.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A scheduled job of this server as declared by its @Scheduled method. */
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

    private String timeUnit;

    private boolean async;

    @Builder.Default
    private JobMode mode = JobMode.LOCAL;

    /**
     * The id joins class and method with a dot: "JobA" and "run" give "JobA.run".
     */
    public static String generateJobId(String className, String methodName) {
        return className + "." + methodName;
    }

    public enum JobMode {
        LOCAL,
        DISTRIBUTED,
        GLOBAL
    }
}

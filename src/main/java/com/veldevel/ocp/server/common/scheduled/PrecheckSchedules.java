/*
 * Supplies the precheck entries of ScheduledTaskConfig to the AbstractSchedules machinery, and the
 * bean exists only when ocp.env is not oas, compared case-insensitively. cleanPreCheckData deletes
 * precheck status and context rows created more than seven days ago. Because the method has no
 * OcpScheduled annotation, it is scheduled only when the precheck config map contains the key
 * cleanPreCheckData.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckContextRepository;
import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckStatusRepository;
import com.veldevel.ocp.server.common.config.scheduled.ScheduledTaskConfig;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Slf4j
@EnableScheduling
@Configuration
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
public class PrecheckSchedules extends AbstractSchedules {
    @Autowired
    private PreCheckStatusRepository preCheckStatusRepository;

    @Autowired
    private PreCheckContextRepository preCheckContextRepository;

    @Autowired
    private ScheduledTaskConfig scheduledTaskConfig;

    @Override
    String getGroupName() {
        return "PrecheckSchedules";
    }

    @Override
    Map<String, ScheduledTaskConfig.ScheduledConf> getConfigMap() {
        return scheduledTaskConfig.getPrecheck();
    }

    public void cleanPreCheckData() {
        log.info("Start cleaning precheck data older than 7 days.");
        try {
            // A single cutoff is computed once and used for both deletes, so both tables are
            // trimmed at the same instant.
            OffsetDateTime cutoffTime = OffsetDateTime.now().minusDays(7);

            int deletedStatusCount = preCheckStatusRepository.deleteByCreateTimeBefore(cutoffTime);
            log.info("Deleted {} records from precheck_status table.", deletedStatusCount);

            // Runs only after the status delete succeeds, so if that delete throws, no context
            // rows are removed in that run.
            int deletedContextCount = preCheckContextRepository.deleteByCreateTimeBefore(cutoffTime);
            log.info("Deleted {} records from precheck_context table.", deletedContextCount);

            log.info("Finished cleaning precheck data. Deleted status: {}, context: {}", deletedStatusCount,
                    deletedContextCount);
        } catch (Exception e) {
            // The exception is logged and swallowed, so the run ends normally and the next
            // scheduled run still happens.
            log.error("Failed to clean precheck data.", e);
        }
    }
}

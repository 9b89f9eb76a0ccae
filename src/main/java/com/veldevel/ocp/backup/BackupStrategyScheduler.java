/*
 * Polls every stored backup strategy on a fixed delay and starts a backup through
 * ProxyBackupServiceImpl for each one that is due. Whether a strategy is due comes from its cron
 * and its stored last schedule time, falling back to its create time. The scheduler writes that
 * time back before triggering, so this column is the state carried from one tick to the next.
 */
package com.veldevel.ocp.backup;

import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStrategyEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStrategyRepository;

import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

/** Backs up the objects of running strategies whose full (else incremental) cron fired since their last run. */
@Slf4j
@Component
public class BackupStrategyScheduler {

    @Autowired
    private BackupStrategyRepository strategyRepository;
    @Autowired
    private ProxyBackupServiceImpl proxyBackupService;

    /**
     * One property, defaulting to 60, sets both the first delay and the pause after each run ends,
     * so runs never overlap.
     */
    @Scheduled(initialDelayString = "${ocp.backup.schedule.interval.seconds:60}",
            fixedDelayString = "${ocp.backup.schedule.interval.seconds:60}", timeUnit = TimeUnit.SECONDS)
    public void backUpDueStrategies() {
        // Taken once per tick, so every strategy is judged and stamped against the same instant.
        OffsetDateTime now = OffsetDateTime.now();
        for (BackupStrategyEntity strategy : strategyRepository.findAll()) {
            // Computed first, so the incremental cron is evaluated only when no full backup is
            // due; this result also sets the incremental flag below.
            boolean full = due(strategy.getFullBackupCron(), strategy, now);
            if (strategy.getStatus() != BackupScheduleStatus.RUNNING
                    || !full && !due(strategy.getIncrementalBackupCron(), strategy, now)) {
                continue;
            }
            // Stamped before the backup is attempted, so a backup that throws is not retried on
            // the next tick but waits for the next cron firing.
            strategyRepository.updateLastScheduleTime(strategy.getId(), now);
            BackupNowParam param = new BackupNowParam();
            param.setObBackupObject(new ObBackupObject(strategy.getClusterId(), strategy.getTenantId()));
            param.setIncremental(!full);
            // Only RuntimeException is caught; it is logged and swallowed so one failing strategy
            // does not stop the rest of the loop.
            try {
                proxyBackupService.backupNow(param);
            } catch (RuntimeException e) {
                log.warn("scheduled backup of {} failed: {}", param.getObBackupObject(), e.getMessage());
            }
        }
    }

    /**
     * Due when the first cron firing after the last schedule time (or the create time, if never
     * scheduled) is not later than now. Example with cron 0 0 2 * * *: last stamp 01:00 gives next
     * firing 02:00, and now 02:00:30 makes it due. After stamping 02:00:30, the next firing is
     * 02:00 the following day, so it is not due. A null cron is never due.
     */
    private static boolean due(String cron, BackupStrategyEntity strategy, OffsetDateTime now) {
        OffsetDateTime next = cron == null ? null : CronExpression.parse(cron).next(ObjectUtils.defaultIfNull(
                strategy.getLastScheduleTime(), strategy.getCreateTime()));
        return next != null && !next.isAfter(now);
    }
}

/*
 * Holds two scheduled maintenance tasks. The first is a nightly cleanup of inspection reports, run
 * under a named distributed lock and governed by PropertyManager settings. The second is a
 * diagnosis function update that runs every five minutes over the current shard of cluster
 * overview entities.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.diagnosis.DiagnosisFuncUpdateService;
import com.veldevel.ocp.inspection.InspectionReportService;
import com.veldevel.ocp.service.common.DistributedLock;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
public class InspectSchedules {

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private InspectionReportService inspectionReportService;

    @Autowired
    private DiagnosisFuncUpdateService diagnosisFuncUpdateService;

    /**
     * The default cron 0 0 0 * * ? fires at midnight each day, and the ? in the day-of-week field
     * means no particular day.
     */
    @Scheduled(cron = "${ocp.scheduled.cleanup-inspection-report.cron:0 0 0 * * ?}")
    @DistributedLock(value = "cleanup-inspection-report-schedule", lockAtMostFor = 600, lockAtLeastFor = 300)
    public void cleanupInspectionReport() {
        // The enable flag is read on every run, so turning cleanup off takes effect at the next
        // trigger without rescheduling.
        if (!propertyManager.getInspectionReportCleanupEnabled()) {
            log.info("inspection report cleanup disabled");
            return;
        }
        // The retention in days comes straight from PropertyManager and is passed on unchanged.
        Integer days = propertyManager.getInspectionReportExpiredDays();
        inspectionReportService.cleanupInspectionReportBeforeDays(days);
    }

    /**
     * The default fires at second 0 of every fifth minute.
     */
    @Scheduled(cron = "${ocp.scheduled.diagnosis-func-update.cron:0 */5 * * * *}")
    @Shard(by = ObClusterOverviewEntity.class)
    public void diagnosisFuncUpdate() {
        List<ObClusterOverviewEntity> sharded = ShardContext.getCurrentShard();
        diagnosisFuncUpdateService.update(sharded);
    }
}

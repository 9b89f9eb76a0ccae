/*
 * Groups the server's general housekeeping jobs: partition rollover, cleanup of task records and
 * pre-check data, ODP client checks and metrics, property and cache refreshes, log file cleanup,
 * connection-pool cleanup and report status sync. Each method is a Spring @Scheduled entry point
 * that delegates to an injected service or a static helper. Jobs marked @DistributedLock carry a
 * lock name plus lockAtMostFor and lockAtLeastFor values. The refresh jobs and the local file and
 * pool cleanups carry no lock annotation. Both ODP client jobs act only when ObSdkConfig reports
 * PROXY connection mode.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.cache.helper.QueryCache;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.connection.OcpMetadbConnectors;
import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckContextRepository;
import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckStatusRepository;
import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.task.engine.cleaner.TaskRecordCleaner;
import com.veldevel.ocp.core.task.util.TimeBasedRemover;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.report.center.ReportCenterService;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.ob.obsdk.config.ObSdkConfig;
import com.veldevel.ocp.service.odpclient.OdpClientChecker;
import com.veldevel.ocp.service.odpclient.OdpClientMetricCollectService;
import com.veldevel.ocp.service.partitioning.PartitionRolloverService;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
public class OcpSchedules {

    /**
     * Property key whose value is the main log file path. cleanTmpLogFiles scans that file's
     * parent directory, not the file itself.
     */
    private static final String LOG_FILE_CONFIG_KEY = "logging.file.name";

    /**
     * Handed to TimeBasedRemover together with the subtask log path. Defaults to 100 when the
     * property is unset.
     */
    @Value("${logging.file.max-history:100}")
    private int loggingMaxHistory;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private HierarchyPropertyThreeLevelService hierarchyPropertyService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private ObSdkConfig obSdkConfig;

    /**
     * Optional beans that are called only when the connection mode is PROXY.
     */
    @Autowired(required = false)
    private OdpClientChecker odpClientChecker;

    @Autowired(required = false)
    private OdpClientMetricCollectService odpClientMetricCollectService;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private PartitionRolloverService partitionRolloverService;

    @Autowired
    private TaskRecordCleaner taskRecordCleaner;

    @Autowired
    private ReportCenterService reportCenterService;

    @Autowired
    private PreCheckStatusRepository preCheckStatusRepository;

    @Autowired
    private PreCheckContextRepository preCheckContextRepository;

    /**
     * The initial delay of 0 makes the first rollover run right at startup. Later runs start 7200
     * seconds after the previous one ends, by default.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.partition-daemon.interval.seconds:7200}", initialDelay = 0,
               timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "partition-daemon-schedule", lockAtMostFor = 1800, lockAtLeastFor = 600)
    public void partitionDaemon() {
        partitionRolloverService.watchAll();
    }

    @Scheduled(cron = "${ocp.scheduled.clean-task-records.cron:0 20 5 * * *}")
    @DistributedLock(value = "clean-task-records-schedule", lockAtMostFor = 600, lockAtLeastFor = 300)
    @Async
    public void cleanTaskRecords() {
        taskRecordCleaner.batchCleanTaskInstances();
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.check-odp-client.interval.seconds:60}", initialDelay = 60,
               timeUnit = TimeUnit.SECONDS)
    public void checkOdpClient() {
        ConnectionMode connectionMode = obSdkConfig.getConnectionMode();
        // Any mode other than PROXY skips the whole job, so the optional checker is not touched.
        if (connectionMode == ConnectionMode.PROXY) {
            log.info("Check local odp client connectable");
            odpClientChecker.checkConnectable();
        }
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.collect-odp-client-metrics.interval.seconds:60}", initialDelay = 60,
               timeUnit = TimeUnit.SECONDS)
    public void collectOdpMetrics() {
        ConnectionMode connectionMode = obSdkConfig.getConnectionMode();
        if (connectionMode == ConnectionMode.PROXY) {
            log.info("Collect odp client metrics.");
            odpClientMetricCollectService.collectOdpClientMemory();
        }
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.refresh-config.interval.seconds:180}", initialDelay = 60,
               timeUnit = TimeUnit.SECONDS)
    public void refreshOcpConfig() {
        log.info("Refresh OCP properties.");
        propertyService.refresh();
        hierarchyPropertyService.refreshRunningValues();
    }

    @Scheduled(cron = "${ocp.scheduled.clean-task-log.cron:0 10 3 * * *}")
    public void cleanTaskLog() {
        log.info("Clean task log.");
        String logPath = propertyManager.getSubtaskLogPath();
        // The directory is PropertyManager's subtask log path, and loggingMaxHistory is the limit
        // handed to the remover.
        TimeBasedRemover remover = new TimeBasedRemover(logPath, loggingMaxHistory);
        remover.clean();
    }

    @Scheduled(cron = "${ocp.scheduled.clean-temp-log.cron:0 20 4 * * *}")
    public void cleanTmpLogFiles() {
        String path = propertyService.getProperty(LOG_FILE_CONFIG_KEY);
        log.info("Begin to clean tmp log files with path: {}", path);
        // The configured value may hold a literal ${user.home} placeholder. The regex swaps it for
        // the JVM's user.home so the path can be opened; for example, ${user.home}/logs/ocp.log
        // becomes /var/app/logs/ocp.log.
        path = path.replaceAll("\\$\\{user\\.home}", System.getProperty("user.home"));
        // The cutoff is one day (86,400,000 ms) before now. A file last modified 30 hours ago
        // qualifies, while one modified 2 hours ago is kept.
        long cleanBeforeMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        try {
            File dir = new File(path).getParentFile();
            File[] files = dir.listFiles();
            // listFiles returns null when the parent is not a directory or cannot be read, and the
            // run then ends quietly.
            if (files == null) {
                return;
            }
            for (File f : files) {
                // A file must start with ocp.log and end with .tmp, so the active ocp.log and
                // rolled files without the .tmp suffix do not match.
                if (f.getName().startsWith("ocp.log") && f.getName().endsWith(".tmp")
                        && f.lastModified() < cleanBeforeMillis) {
                    boolean delete = f.delete();
                    log.info("Delete tmp log file, name={}, result={}", f.getName(), delete);
                }
            }

        } catch (Exception e) {
            // Any exception, including one from a path with no parent directory, is logged without
            // its stack trace and the job returns.
            log.warn("Error in deleting tmp log file with path:{}", path);
        }
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.cleanup-connector.interval.seconds:300}", initialDelay = 600,
               timeUnit = TimeUnit.SECONDS)
    public void cleanupDruidCache() {
        // clean unused connectors
        log.info("Cleanup ocp connection pools.");
        // ObConnectors are cleaned on every run, while the metadb connectors are cleaned only when
        // multi-cluster mode is on.
        ObConnectors.cleanUp();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            OcpMetadbConnectors.cleanUp();
        }
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.sync-report-status.interval.seconds:30}", initialDelay = 60,
               timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "sync-report-status", lockAtMostFor = 30, lockAtLeastFor = 15)
    public void syncReportStatus() {
        reportCenterService.syncReportStatus();
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.refresh-cache.interval.seconds:180}", initialDelay = 10,
            timeUnit = TimeUnit.SECONDS)
    public void refreshCache() {
        // Every QueryCache bean in the context is re-initialised one by one. An exception from one
        // initCache ends the loop, so later caches wait for the next run.
        Map<String, QueryCache> beansOfType = BeanUtils.getBeansOfType(QueryCache.class);
        for (String beanName : beansOfType.keySet()) {
            log.info("Refresh cache bean: {}", beanName);
            beansOfType.get(beanName).initCache();
        }
    }

    @Scheduled(cron = "${ocp.scheduled.clean-precheck-data.cron:0 30 3 * * *}")
    @DistributedLock(value = "clean-precheck-data-schedule", lockAtMostFor = 300, lockAtLeastFor = 30)
    public void cleanPreCheckData() {
        log.info("Start cleaning precheck data older than 7 days.");
        try {
            // Rows created more than 7 days before now are deleted. For example, a run at 03:30 on
            // day 10 removes rows created before 03:30 on day 3.
            OffsetDateTime cutoffTime = OffsetDateTime.now().minusDays(7);
            int deletedStatusCount = preCheckStatusRepository.deleteByCreateTimeBefore(cutoffTime);
            log.info("Deleted {} records from precheck_status table.", deletedStatusCount);

            // Status rows are deleted before context rows. If this second delete fails, the catch
            // logs it, and the remaining old context rows still fall under the 7-day rule on a
            // later run.
            int deletedContextCount = preCheckContextRepository.deleteByCreateTimeBefore(cutoffTime);
            log.info("Deleted {} records from precheck_context table.", deletedContextCount);
            
            log.info("Finished cleaning precheck data. Deleted status: {}, context: {}", deletedStatusCount, deletedContextCount);
        } catch (Exception e) {
            log.error("Failed to clean precheck data.", e);
        }
    }
}

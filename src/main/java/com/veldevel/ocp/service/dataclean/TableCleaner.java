/*
 * Runs the table deletions in one pass: the scheduled trigger only hands clean to the pool, and
 * clean walks the definitions by ascending priority, picks the database for each and issues one
 * DELETE per definition. A failing delete is logged and the pass goes on with the next definition.
 */
package com.veldevel.ocp.service.dataclean;

import java.util.Comparator;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Deletes, once a day on the table-cleaning pool, the rows that the TableCleaningDefinition beans name, the lowest
 * priority first.
 */
@Slf4j
@Component
public class TableCleaner {

    /**
     * With no definition beans Spring leaves this empty list in place, so a pass does nothing.
     */
    @Autowired(required = false)
    private List<TableCleaningDefinition> definitions = List.of();
    @Autowired
    @Qualifier("metaDataSource")
    private DataSource metaDataSource;
    @Autowired
    @Qualifier("monitorDataSource")
    private DataSource monitorDataSource;
    @Autowired
    @Qualifier("tableCleaningExecutor")
    private ThreadPoolTaskExecutor tableCleaningExecutor;

    /**
     * The default cron fires at 02:40:00 each day; handing the work to the executor returns at
     * once, so the scheduler thread is not held by the deletes.
     */
    @Scheduled(cron = "${ocp.table-cleaning.cron:0 40 2 * * *}")
    public void scheduleClean() {
        tableCleaningExecutor.execute(this::clean);
    }

    public void clean() {
        // Ties in priority keep the order of the injected list, since the sort is stable.
        for (TableCleaningDefinition definition : definitions.stream()
                .sorted(Comparator.comparingInt(TableCleaningDefinition::getPriority)).toList()) {
            // Any type but MONITOR, null included, deletes from the metadb.
            DataSource dataSource = definition.getDataSourceType() == DataSourceType.MONITOR ? monitorDataSource
                    : metaDataSource;
            try {
                // The table name and condition go into the statement as they are, so the condition
                // must be a complete SQL boolean expression: table t with condition created_at < X
                // gives DELETE FROM t WHERE created_at < X.
                int rows = new JdbcTemplate(dataSource).update(
                        "DELETE FROM " + definition.getTableName() + " WHERE " + definition.getCondition());
                log.info("Cleaned {} rows of {}", rows, definition.getTableName());
            } catch (RuntimeException e) {
                log.warn("Cleaning {} failed: {}", definition.getTableName(), e.getMessage());
            }
        }
    }
}

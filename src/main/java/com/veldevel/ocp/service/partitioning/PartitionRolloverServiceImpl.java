/*
 * Handles each table bound under ocp.partitioning.tables. It reads the table's partitions from
 * information_schema. A table with none is range-partitioned on its column for the first time;
 * otherwise new daily partitions are split off the catch-all pmax. Last, daily partitions older
 * than the preserve window are dropped. A daily partition is named p plus its date and holds rows
 * below the next day's date.
 */
package com.veldevel.ocp.service.partitioning;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Partitions ocp.partitioning.tables by day so that old rows go by DROP PARTITION, not by deletes. */
@Slf4j
@Service
public class PartitionRolloverServiceImpl implements PartitionRolloverService {

    /**
     * The same formatter writes names and parses them back, so the form p plus yyyyMMdd must stay
     * in step with the pattern checked on read.
     */
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("'p'uuuuMMdd");
    /**
     * Catch-all last partition; it also closes the partition list's parenthesis, so every CREATE
     * or REORGANIZE text ends with it.
     */
    private static final String MAX = "PARTITION pmax VALUES LESS THAN (MAXVALUE))";

    @Autowired
    private ApplicationContext context;

    @Override
    public void watchAll() {
        // Bound from the environment on each call; when the key is absent nothing happens.
        Binder.get(context.getEnvironment()).bind("ocp.partitioning.tables", Bindable.mapOf(String.class,
                TableSettings.class)).orElse(Map.of()).forEach(this::watch);
    }

    private void watch(String table, TableSettings settings) {
        // Each table names its own DataSource bean, looked up by that bean name.
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean(settings.getDataSource(), DataSource.class));
        List<String> partitions = jdbc.queryForList("SELECT PARTITION_NAME FROM information_schema.PARTITIONS WHERE "
                + "TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND PARTITION_NAME IS NOT NULL", String.class, table);
        // pmax and any name not of the daily form are left out of days.
        List<LocalDate> days = partitions.stream().filter(p -> p.matches("p\\d{8}")).map(p -> LocalDate.parse(p, NAME))
                .toList();
        LocalDate today = LocalDate.now();
        // datesUntil excludes end, so daysAhead 2 gives today and the next two days, three in all.
        LocalDate end = today.plusDays(settings.getDaysAhead() + 1);
        // A day is added only if it is after every existing daily partition, so covered days are
        // skipped. With partitions up to tomorrow and daysAhead 2, only the day after tomorrow is
        // added. With no daily partitions, every day qualifies. Each bound is the next day in ISO
        // form.
        String coming = today.datesUntil(end).filter(day -> days.stream().allMatch(day::isAfter))
                .map(day -> "PARTITION " + day.format(NAME) + " VALUES LESS THAN ('" + day.plusDays(1) + "'), ")
                .collect(Collectors.joining());
        // The primary key is replaced in the same statement that first partitions the table.
        if (partitions.isEmpty()) {
            // MariaDB wants the partitioning column in the primary key
            jdbc.execute("ALTER TABLE " + table + " DROP PRIMARY KEY, ADD PRIMARY KEY (" + settings.getPrimaryKey()
                    + ") PARTITION BY RANGE COLUMNS(" + settings.getColumn() + ") (" + coming + MAX);
        } else if (!coming.isEmpty()) {
            // Later runs split only pmax; rows already in pmax are moved into the new ranges by
            // the reorganize.
            jdbc.execute("ALTER TABLE " + table + " REORGANIZE PARTITION pmax INTO (" + coming + MAX);
        }
        // A day is expired when it is before today minus preserveDays; with preserveDays 7, the
        // partitions of today and the seven days before it stay.
        List<String> expired = days.stream().filter(day -> day.isBefore(today.minusDays(settings.getPreserveDays())))
                .map(NAME::format).toList();
        if (!expired.isEmpty()) {
            // All expired partitions are dropped in one statement.
            jdbc.execute("ALTER TABLE " + table + " DROP PARTITION " + String.join(", ", expired));
        }
        // end is the exclusive end of the range just ensured.
        log.info("{}: partitions before {}, dropped {}", table, end, expired);
    }

    /** A table's data source bean, its column and the primary key with it, days to make and to keep. */
    @Data
    public static class TableSettings {
        private String dataSource;
        private String column;
        private String primaryKey;
        private int daysAhead;
        private int preserveDays;
    }
}

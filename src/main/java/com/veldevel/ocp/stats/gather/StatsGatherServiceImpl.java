/*
 * Each method asks the factory for a root operator of the tenant. It then either queries DBA_*
 * views into model classes, or executes DBMS_STATS and DBMS_SCHEDULER calls with bound arguments.
 * Writes first pass found, which runs SELECT 1 over a where clause and throws not found when no
 * row exists. Paged reads go through page, which appends the pageable's checked sort, LIMIT and
 * OFFSET. Page totals come from a COUNT(*) over the same FROM clause and arguments.
 */
package com.veldevel.ocp.stats.gather;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskType;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherPartition;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTable;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTaskInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherUpdateInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.param.StartManualStatsGatherTaskParam;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;
import com.veldevel.ocp.stats.gather.model.AutoStatsGatherAttribute;
import com.veldevel.ocp.stats.gather.model.StatsGatherOverview;
import com.veldevel.ocp.stats.gather.model.StatsGatherPrefsParameter;
import com.veldevel.ocp.stats.gather.params.UpdateStatsGatherPrefsParam;
import com.veldevel.ocp.stats.gather.prefs.PrefsParameterService;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** Works in the tenant as its root over the DBA_* statistics views and the gathering windows. */
@Service
@RequiredArgsConstructor
public class StatsGatherServiceImpl implements StatsGatherService {

    private static final String STATS = "CALL DBMS_STATS.";
    private static final String SCHEDULER = "CALL DBMS_SCHEDULER.";
    /**
     * Ends in "WHERE " so each caller appends its own conditions.
     */
    private static final String TASKS = "DBA_OB_TASK_OPT_STAT_GATHER_HISTORY WHERE ";
    /**
     * Columns shared by the table and partition pages; the partition page appends its own columns.
     */
    private static final String TABLE = "OWNER, TABLE_NAME, NUM_ROWS, LAST_ANALYZED, STALE_STATS, STATTYPE_LOCKED";

    private final SystemRootObOperatorFactory operatorFactory;

    private final PrefsParameterService prefsParameterService;

    @Override
    public StatsGatherOverview getStatsGatherOverview(Long tenantId) {
        // NULLIF turns 'NO' into null, so the stale count covers rows whose STALE_STATS is neither
        // 'NO' nor null. Never-analyzed rows are those with a null LAST_ANALYZED. An aggregate
        // without GROUP BY returns exactly one row, hence get(0).
        return tenant(tenantId).query("SELECT COUNT(*) TABLE_COUNT, COUNT(NULLIF(STALE_STATS, 'NO')) "
                + "STALE_TABLE_COUNT, COUNT(*) - COUNT(LAST_ANALYZED) NEVER_ANALYZED_TABLE_COUNT, "
                + "COUNT(STATTYPE_LOCKED) LOCKED_TABLE_COUNT, (SELECT MAX(START_TIME) FROM " + TASKS
                + "TYPE = 'AUTO GATHER') LAST_AUTO_GATHER_TIME FROM DBA_TAB_STATISTICS WHERE OBJECT_TYPE = 'TABLE'",
                StatsGatherOverview.class).get(0);
    }

    @Override
    public List<StatsGatherPrefsParameter> getStatsGatherPrefs(Long tenantId) {
        ObOperator tenant = tenant(tenantId);
        List<StatsGatherPrefsParameter> prefs = prefsParameterService.getPrefsParameter();
        // One GET_PREFS query per preference name; a name with no row gets a null value. The
        // service's list is filled in place and returned.
        prefs.forEach(p -> p.setValue(tenant.query("SELECT DBMS_STATS.GET_PREFS(?)", String.class, p.getName())
                .stream().findFirst().orElse(null)));
        return prefs;
    }

    @Override
    public List<StatsGatherUpdateInfo> getStatsGatherTableUpdateInfo(Long tenantId, Integer limit) {
        // Only table-level rows, those with a null partition, are ranked. Ties on total
        // modifications fall back to table name.
        return tenant(tenantId).query("SELECT TABLE_OWNER OWNER, TABLE_NAME, INSERTS, UPDATES, DELETES FROM "
                + "DBA_TAB_MODIFICATIONS WHERE PARTITION_NAME IS NULL ORDER BY INSERTS + UPDATES + DELETES DESC, "
                + "TABLE_NAME LIMIT ?", StatsGatherUpdateInfo.class, limit);
    }

    @Override
    public Page<StatsGatherTable> getStatsGatherTables(Long tenantId, String owner, String tableName,
            Pageable pageable) {
        // A null owner makes COALESCE match each row's own owner, so any owner is listed. The
        // table name is a substring match, and null becomes "%%", which matches all.
        return page(tenant(tenantId), TABLE, "DBA_TAB_STATISTICS WHERE OBJECT_TYPE = 'TABLE' AND OWNER = "
                + "COALESCE(?, OWNER) AND TABLE_NAME LIKE ?", pageable, StatsGatherTable.class, owner,
                "%" + Objects.toString(tableName, "") + "%");
    }

    @Override
    public Page<StatsGatherPartition> getStatsGatherTablePartitionInfo(Long tenantId, String owner, String tableName,
            String partitionName, Pageable pageable) {
        // Without partitionName the table's PARTITION rows are listed. With it, the SUBPARTITION
        // rows whose PARTITION_NAME is that partition are listed.
        return page(tenant(tenantId), TABLE + ", PARTITION_NAME, PARTITION_POSITION, SUBPARTITION_NAME, "
                + "SUBPARTITION_POSITION", "DBA_TAB_STATISTICS WHERE OWNER = ? AND TABLE_NAME = ? AND OBJECT_TYPE = "
                + "? AND PARTITION_NAME = COALESCE(?, PARTITION_NAME)", pageable, StatsGatherPartition.class, owner,
                tableName, partitionName == null ? "PARTITION" : "SUBPARTITION", partitionName);
    }

    /** Tasks of the type; "last_analyzed", the default sort, stands for their start time. */
    @Override
    public Page<StatsGatherTaskInfo> getStatsGatherTaskInfo(Long tenantId, StatsGatherTaskType type,
            List<StatsGatherTaskStatus> status, Pageable pageable) {
        // Enum names use underscores and the view's TYPE uses spaces, so AUTO_GATHER is bound as
        // 'AUTO GATHER' and REPLACE turns it back. Statuses [RUNNING, FAILED] append " AND STATUS
        // IN ('RUNNING', 'FAILED')". An empty list appends IN (''). START_TIME is selected again
        // as LAST_ANALYZED so a sort on last_analyzed orders by start time.
        return page(tenant(tenantId), "TASK_ID, REPLACE(TYPE, ' ', '_') TYPE, STATUS, TABLE_COUNT, FAILED_COUNT, "
                + "START_TIME, END_TIME, START_TIME LAST_ANALYZED", TASKS + "TYPE = ?" + (status == null ? ""
                : status.stream().map(Enum::name).collect(Collectors.joining("', '", " AND STATUS IN ('", "')"))),
                pageable, StatsGatherTaskInfo.class, type.name().replace('_', ' '));
    }

    @Override
    public List<AutoStatsGatherAttribute> getAutoStatsGatherAttributes(Long tenantId) {
        // ENABLED = 'TRUE' yields a boolean for the model; windows come in order of their next
        // start.
        return tenant(tenantId).query("SELECT WINDOW_NAME, ENABLED = 'TRUE' ENABLED, NEXT_START_DATE NEXT_DATE, "
                + "DURATION FROM DBA_SCHEDULER_WINDOWS ORDER BY NEXT_START_DATE", AutoStatsGatherAttribute.class);
    }

    @Override
    public void startManualStatsGatherTask(Long tenantId, StartManualStatsGatherTaskParam param) {
        String table = param.getTableName();
        // A null table gathers the whole schema. Dropping nulls keeps the arguments in step with
        // the placeholders: one for the schema, two for a table. The existence check first needs a
        // table-level statistics row in the schema or table.
        table(tenantId, param.getOwner(), table, null).execute(STATS + (table == null ? "GATHER_SCHEMA_STATS(?)"
                : "GATHER_TABLE_STATS(?, ?)"), Stream.of(param.getOwner(), table).filter(Objects::nonNull).toArray());
    }

    @Override
    public void lockStatsGather(Long tenantId, String owner, String tableName, String partitionName) {
        lock(tenantId, "LOCK", owner, tableName, partitionName);
    }

    @Override
    public void unlockStatsGather(Long tenantId, String owner, String tableName, String partitionName) {
        lock(tenantId, "UNLOCK", owner, tableName, partitionName);
    }

    /** Sets preferences of the tenant, or of the table named. */
    @Override
    public void updateStatsGatherPrefs(Long tenantId, UpdateStatsGatherPrefsParam param) {
        String table = param.getTableName();
        // Only a named table is checked for existence; global preferences need no check.
        ObOperator tenant = table == null ? tenant(tenantId) : table(tenantId, param.getOwner(), table, null);
        // The argument stream is owner, table, name, value. For global preferences the first two
        // are skipped, leaving (name, value) for SET_GLOBAL_PREFS's two placeholders.
        param.getPrefs().forEach((name, value) -> tenant.execute(STATS + (table == null ? "SET_GLOBAL_PREFS(?, ?)"
                : "SET_TABLE_PREFS(?, ?, ?, ?)"), Stream.of(param.getOwner(), table, name, value)
                .skip(table == null ? 2 : 0).toArray()));
    }

    /** Sets the window's duration and next start, given in the program's time zone. */
    @Override
    public void updateAutoStatsGatherAttributes(Long tenantId, String windowName, Long duration,
            OffsetDateTime nextDate) {
        // A duration given must be positive; null leaves it unchanged.
        ExceptionUtils.illegalArgs(duration == null || duration > 0, "duration " + duration);
        // The window must exist before either attribute is changed.
        ObOperator tenant = window(tenantId, windowName);
        if (duration != null) {
            tenant.execute(SCHEDULER + "SET_ATTRIBUTE(?, 'DURATION', ?)", windowName, String.valueOf(duration));
        }
        if (nextDate != null) {
            // The instant is shifted into the JVM's default zone and written as local time with a
            // space in place of "T". LocalDateTime.toString omits zero seconds and shows any
            // fraction.
            tenant.execute(SCHEDULER + "SET_ATTRIBUTE(?, 'NEXT_DATE', ?)", windowName, nextDate
                    .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().toString().replace('T', ' '));
        }
    }

    @Override
    public void cancelAutoStatsGatherAttributes(Long tenantId, String taskId) {
        // Cancels only a task with this id that is RUNNING; otherwise not found names "running
        // task" and the id.
        found(tenant(tenantId), "running task " + taskId, TASKS + "TASK_ID = ? AND STATUS = 'RUNNING'", taskId)
                .execute(STATS + "CANCEL_GATHER_STATS(?)", taskId);
    }

    @Override
    public void enableAutoStatsGather(Long tenantId, String windowName) {
        // The window must exist, or not found is thrown before the call.
        window(tenantId, windowName).execute(SCHEDULER + "ENABLE(?)", windowName);
    }

    @Override
    public void disableAutoStatsGather(Long tenantId, String windowName) {
        window(tenantId, windowName).execute(SCHEDULER + "DISABLE(?)", windowName);
    }

    @Override
    public List<String> getTenantStatsGatherSubLevelNames(Long tenantId) {
        return tenant(tenantId).query("SELECT DISTINCT OWNER FROM DBA_TAB_STATISTICS ORDER BY OWNER", String.class);
    }

    /**
     * Each call asks the factory for a new operator; callers reuse the one they get across their
     * queries.
     */
    private ObOperator tenant(Long tenantId) {
        return operatorFactory.createTenantObOperator(tenantId);
    }

    /** The tenant's operator once the schema, table or partition has statistics. */
    private ObOperator table(Long tenantId, String owner, String tableName, String partitionName) {
        // A null table name matches any table of the owner. A null partition matches only rows
        // whose partition name is null or empty, that is, table-level rows. The not-found text
        // joins the three parts with dots and can contain "null".
        return found(tenant(tenantId), owner + "." + tableName + "." + partitionName, "DBA_TAB_STATISTICS WHERE "
                + "OWNER = ? AND TABLE_NAME = COALESCE(?, TABLE_NAME) AND COALESCE(PARTITION_NAME, '') = "
                + "COALESCE(?, '')", owner, tableName, partitionName);
    }

    private ObOperator window(Long tenantId, String windowName) {
        return found(tenant(tenantId), "window " + windowName, "DBA_SCHEDULER_WINDOWS WHERE WINDOW_NAME = ?",
                windowName);
    }

    /** The operator, once the rows exist; else NotFound of what. */
    private static ObOperator found(ObOperator tenant, String what, String where, Object... args) {
        // The same operator is returned so the caller can chain its write onto the check.
        ExceptionUtils.notFound(!tenant.query("SELECT 1 FROM " + where, Integer.class, args).isEmpty(),
                ErrorCodes.COMMON_NOT_FOUND, what);
        return tenant;
    }

    private void lock(Long tenantId, String action, String owner, String tableName, String partitionName) {
        // The action joined with the suffix gives LOCK_TABLE_STATS(owner, table) or
        // UNLOCK_PARTITION_STATS(owner, table, partition). Dropping the null partition matches the
        // two-placeholder form.
        table(tenantId, owner, tableName, partitionName).execute(STATS + action + (partitionName == null
                ? "_TABLE_STATS(?, ?)" : "_PARTITION_STATS(?, ?, ?)"), Stream.of(owner, tableName, partitionName)
                .filter(Objects::nonNull).toArray());
    }

    /** A page of the rows as the type, sorted by the columns the pageable names. */
    private static <T> Page<T> page(ObOperator tenant, String columns, String from, Pageable pageable, Class<T> type,
            Object... args) {
        // Each sort order becomes "property DIRECTION", for example "last_analyzed DESC", joined
        // by commas.
        String order = pageable.getSort().stream().map(o -> o.getProperty() + " " + o.getDirection())
                .collect(Collectors.joining(", "));
        // The order text goes straight into the SQL, so only word characters, spaces and commas
        // are let through. Anything else is rejected as an illegal argument.
        ExceptionUtils.illegalArgs(order.matches("[\\w ,]*"), "sort " + order);
        // Page index 2 with size 10 yields LIMIT 10 OFFSET 20.
        String sql = "SELECT " + columns + " FROM " + from + (order.isEmpty() ? "" : " ORDER BY " + order)
                + " LIMIT " + pageable.getPageSize() + " OFFSET " + pageable.getOffset();
        // The total counts every row matching the same FROM and arguments, without order or limit.
        return new PageImpl<>(tenant.query(sql, type, args), pageable,
                tenant.query("SELECT COUNT(*) FROM " + from, Long.class, args).get(0));
    }
}

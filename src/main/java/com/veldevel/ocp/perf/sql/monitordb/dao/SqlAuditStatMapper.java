/*
 * Call rollUpHours and then deleteMinutes with the same cluster and time. Minute rows left in
 * place would be summed again by the next roll-up, and deleting first would lose them.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import java.time.OffsetDateTime;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/** Rolls the minute statistics of a cluster before a time up into hours. */
@Mapper
public interface SqlAuditStatMapper {

    String COLUMNS = "cluster_id, tenant_id, server_id, sql_id, db_name, user_name, plan_id";

    /**
     * Minute rows at 10:00 and 10:59 with executions 2 and 5 and elapsed_max 90 and 10 become one
     * 10:00:00 row with period 3600, executions 7 and elapsed_max 90. With a before in mid-hour,
     * that hour's later minutes form a second 10:00 row on the next call.
     */
    @Insert("INSERT INTO ob_sql_audit_stat (" + COLUMNS + ", begin_time, period, executions, fail_count, "
            + "elapsed_total, elapsed_max, affected_rows, return_rows) SELECT " + COLUMNS + ", DATE_FORMAT(begin_time, "
            + "'%Y-%m-%d %H:00:00'), 3600, SUM(executions), SUM(fail_count), SUM(elapsed_total), MAX(elapsed_max), "
            + "SUM(affected_rows), SUM(return_rows) FROM ob_sql_audit_stat WHERE cluster_id = #{clusterId} AND period = "
            + "60 AND begin_time < #{before} GROUP BY " + COLUMNS + ", DATE_FORMAT(begin_time, '%Y-%m-%d %H:00:00')")
    int rollUpHours(@Param("clusterId") Long clusterId, @Param("before") OffsetDateTime before);

    @Delete("DELETE FROM ob_sql_audit_stat WHERE cluster_id = #{clusterId} AND period = 60 AND begin_time < #{before}")
    int deleteMinutes(@Param("clusterId") Long clusterId, @Param("before") OffsetDateTime before);
}

/*
 * Reads a table's columns and indexes from the tenant's information_schema through a tenant
 * operator, and counts its rows. getObTableSchemaList builds a single schema and fails with
 * not-found when no columns come back. getObTableStatistics reuses that schema for its counts,
 * checks the names, and then runs a COUNT(*) on the table.
 */
package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.database.model.ObTableSchema;
import com.veldevel.ocp.obops.database.model.ObTableStatisticsInfo;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableSchemaParam;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Reads table schemas from the tenant's information_schema as its root. */
@Service
@RequiredArgsConstructor
public class ObTableSchemaServiceImpl implements ObTableSchemaService {

    private final SystemRootObOperatorFactory operatorFactory;

    /** The table's indexes, each with its columns in index order. */
    @Override
    public List<TableIndex> getTableIndex(Long clusterId, Long tenantId, String dbName, String tableName) {
        // Groups rows by index name. An index is unique when the largest NON_UNIQUE among its rows
        // is 0, and its columns are joined, comma-separated by GROUP_CONCAT's default, in
        // SEQ_IN_INDEX order. Schema and table names are compared exactly as given.
        return operatorFactory.createTenantObOperator(tenantId).query("SELECT INDEX_NAME, MAX(NON_UNIQUE) = 0 AS "
                + "`unique`, GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) AS COLUMN_NAMES FROM "
                + "information_schema.STATISTICS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? GROUP BY INDEX_NAME "
                + "ORDER BY INDEX_NAME", TableIndex.class, dbName, tableName);
    }

    @Override
    public List<ObTableSchema> getObTableSchemaList(QueryTableSchemaParam p) {
        ObTableSchema schema = new ObTableSchema();
        schema.setDatabaseName(p.getDatabaseName());
        schema.setTableName(p.getTableName());
        // Compares schema and table names case-insensitively and orders the columns by their
        // ordinal position; IS_NULLABLE = 'YES' becomes a boolean.
        schema.setColumns(operatorFactory.createTenantObOperator(p.getObTenantId()).query("SELECT COLUMN_NAME, "
                + "DATA_TYPE, IS_NULLABLE = 'YES' AS NULLABLE, COLUMN_DEFAULT FROM information_schema.COLUMNS WHERE "
                + "LOWER(TABLE_SCHEMA) = LOWER(?) AND LOWER(TABLE_NAME) = LOWER(?) ORDER BY ORDINAL_POSITION", ObTableSchema.Column.class,
                p.getDatabaseName(), p.getTableName()));
        // An empty column list is taken to mean the table does not exist.
        ExceptionUtils.notFound(!schema.getColumns().isEmpty(), ErrorCodes.COMMON_NOT_FOUND, "table "
                + p.getDatabaseName() + "." + p.getTableName());
        schema.setIndexes(getTableIndex(p.getClusterId(), p.getObTenantId(), p.getDatabaseName(), p.getTableName()));
        // Always a list of exactly one schema.
        return List.of(schema);
    }

    @Override
    public ObTableStatisticsInfo getObTableStatistics(QueryTableSchemaParam p) {
        // The schema lookup runs first, so a missing table reports not-found before the name check
        // below.
        ObTableSchema schema = getObTableSchemaList(p).get(0);
        // The names are joined into the COUNT query rather than bound as parameters, so each must
        // be word characters only: letters, digits and underscore.
        ExceptionUtils.illegalArgs(p.getTableName().matches("\\w+") && p.getDatabaseName().matches("\\w+"),
                "databaseName and tableName");
        ObTableStatisticsInfo info = new ObTableStatisticsInfo();
        info.setClusterName(p.getClusterName());
        info.setDatabaseName(p.getDatabaseName());
        info.setTableName(p.getTableName());
        info.setColumnCount(schema.getColumns().size());
        info.setIndexCount(schema.getIndexes().size());
        // Counts every row of the table and reads the N column of the single result row.
        info.setRowCount(((Number) operatorFactory.createTenantObOperator(p.getObTenantId()).queryForList(
                "SELECT COUNT(*) AS N FROM " + p.getDatabaseName() + "." + p.getTableName()).get(0).get("N"))
                .longValue());
        return info;
    }
}

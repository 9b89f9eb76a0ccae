package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.obops.database.model.TableIndex;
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
        return operatorFactory.createTenantObOperator(tenantId).query("SELECT INDEX_NAME, MAX(NON_UNIQUE) = 0 AS "
                + "`unique`, GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) AS COLUMN_NAMES FROM "
                + "information_schema.STATISTICS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? GROUP BY INDEX_NAME "
                + "ORDER BY INDEX_NAME", TableIndex.class, dbName, tableName);
    }
}

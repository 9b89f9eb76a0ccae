package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.obops.database.model.TableIndex;

import java.util.List;

/** Schemas of the tables in a tenant. */
public interface ObTableSchemaService {

    List<TableIndex> getTableIndex(Long clusterId, Long tenantId, String dbName, String tableName);
}

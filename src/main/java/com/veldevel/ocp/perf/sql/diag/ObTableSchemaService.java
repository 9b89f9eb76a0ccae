package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.obops.database.model.ObTableSchema;
import com.veldevel.ocp.obops.database.model.ObTableStatisticsInfo;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableSchemaParam;

import java.util.List;

/** Schemas of the tables in a tenant. */
public interface ObTableSchemaService {

    /**
     * The table's indexes, each with its columns; an empty list when nothing matches.
     */
    List<TableIndex> getTableIndex(Long clusterId, Long tenantId, String dbName, String tableName);

    /** The table's columns and indexes; COMMON_NOT_FOUND without the table. */
    List<ObTableSchema> getObTableSchemaList(QueryTableSchemaParam param);

    /** Its rows counted, its columns and indexes. */
    ObTableStatisticsInfo getObTableStatistics(QueryTableSchemaParam param);
}

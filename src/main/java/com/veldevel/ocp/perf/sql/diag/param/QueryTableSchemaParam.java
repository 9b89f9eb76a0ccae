/*
 * Names one table whose schema is read, by cluster, tenant, database and table; made with Lombok's
 * builder.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryTableSchemaParam {

    private Long clusterId;

    private String clusterName;

    private String databaseName;

    private Long obTenantId;

    private String tableName;
}

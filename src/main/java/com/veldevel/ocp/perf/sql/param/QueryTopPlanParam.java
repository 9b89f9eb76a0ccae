/*
 * Asks for a SQL's plans by cluster, tenant, SQL id, server and database over a time range. The
 * three primitive flags, for diagnosis, outline binding status and dynamic SQL, are false unless
 * set.
 */
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryTopPlanParam {

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long clusterId;

    private Long tenantId;

    private String sqlId;

    private Long serverId;

    private String dbName;

    private Long obDbId;

    private boolean attachDiagnosis;

    private boolean attachOutlineBindingStatus;

    private boolean dynamicSql;
}

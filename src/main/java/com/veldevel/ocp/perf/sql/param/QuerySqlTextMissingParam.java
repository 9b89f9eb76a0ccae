/*
 * Names a cluster, tenant and server, a date kept as a string, and a row limit.
 */
package com.veldevel.ocp.perf.sql.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlTextMissingParam {

    private Long clusterId;

    private Long tenantId;

    private String date;

    private Long serverId;

    private Long limit;
}

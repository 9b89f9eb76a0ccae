/*
 * Names a cluster, tenant and time range, and a list of string pairs, so many SQLs can be asked
 * for in one call.
 */
package com.veldevel.ocp.perf.sql.param;

import com.veldevel.ocp.common.lang.Pair;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchQuerySqlTextParam {

    private Long clusterId;

    private Long tenantId;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private List<Pair<String, String>> sqlList;
}

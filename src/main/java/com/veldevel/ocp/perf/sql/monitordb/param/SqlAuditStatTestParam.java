/*
 * Carries a cluster and tenant id, start and end snapshot ids, a sort column name and a row limit;
 * the limit is a primitive int, so it is 0 unless set.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditStatTestParam {

    private Long clusterId;

    private Long startSnapshotId;

    private Long endSnapshotId;

    private Long obTenantId;

    private String orderBy;

    private int limit;
}

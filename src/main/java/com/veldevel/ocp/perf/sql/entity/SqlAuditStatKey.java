/*
 * Lombok generates equals and hashCode over all four fields, so keys with the same values are
 * equal and can key a map.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A SQL of collected statistics. */
@Data
@AllArgsConstructor
public class SqlAuditStatKey {

    private Long clusterId;

    private Long tenantId;

    private String sqlId;

    private String dbName;
}

/*
 * Logs one outline operation on a tenant database: the outline, SQL id, hint and operation, with
 * its time.
 */
package com.veldevel.ocp.core.metadb.repo.perf;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
@Data
@Entity
@Table(name = "ob_outline_history")
public class OutlineHistoryEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * OutlineHistoryRepository filters on this id and on createTime.
     */
    private Long clusterId;
    private Long tenantId;
    private String dbName;
    private String outlineName;
    private String sqlId;
    private String hint;
    private String operation;
    private OffsetDateTime createTime;
}

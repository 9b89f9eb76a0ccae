/*
 * Spring Data repository of SqlAuditSampleEntity keyed by Long, with JpaSpecificationExecutor so
 * callers can filter by composed Specification criteria.
 */
package com.veldevel.ocp.perf.sql.monitordb.repository;

import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface SqlAuditSampleRepository extends JpaRepository<SqlAuditSampleEntity, Long>,
        JpaSpecificationExecutor<SqlAuditSampleEntity> {}

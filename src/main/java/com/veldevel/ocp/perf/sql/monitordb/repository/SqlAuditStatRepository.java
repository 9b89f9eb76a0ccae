/*
 * Spring Data repository of SqlAuditStatEntity. Its range query is half-open on beginTime, start
 * inclusive and end exclusive, so adjacent windows never share a row.
 */
package com.veldevel.ocp.perf.sql.monitordb.repository;

import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SqlAuditStatRepository extends JpaRepository<SqlAuditStatEntity, Long> {

    List<SqlAuditStatEntity> findByClusterIdAndBeginTimeGreaterThanEqualAndBeginTimeLessThan(Long clusterId,
            OffsetDateTime start, OffsetDateTime end);
}

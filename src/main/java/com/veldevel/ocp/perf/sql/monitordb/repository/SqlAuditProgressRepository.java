/*
 * Spring Data repository of SqlAuditProgressEntity keyed by Long; findByClusterId is a derived
 * query on the clusterId property.
 */
package com.veldevel.ocp.perf.sql.monitordb.repository;

import com.veldevel.ocp.perf.sql.entity.SqlAuditProgressEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SqlAuditProgressRepository extends JpaRepository<SqlAuditProgressEntity, Long> {

    List<SqlAuditProgressEntity> findByClusterId(Long clusterId);
}

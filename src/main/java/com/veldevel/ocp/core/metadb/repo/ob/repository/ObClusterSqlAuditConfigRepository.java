/*
 * Repository for SQL audit settings, whose id is the cluster id itself.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSqlAuditConfigEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterSqlAuditConfigRepository extends JpaRepository<ObClusterSqlAuditConfigEntity, Long> {
}

/*
 * Spring Data repository of SqlTextEntity. Its derived queries find texts by cluster together with
 * tenant, SQL id, a set of SQL ids or a digest.
 */
package com.veldevel.ocp.perf.sql.monitordb.repository;

import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SqlTextRepository extends JpaRepository<SqlTextEntity, Long> {

    /**
     * Returns empty when nothing matches; more than one match makes Spring Data throw.
     */
    Optional<SqlTextEntity> findByClusterIdAndTenantIdAndSqlId(Long clusterId, Long tenantId, String sqlId);

    List<SqlTextEntity> findByClusterIdAndSqlIdIn(Long clusterId, Collection<String> sqlIds);

    List<SqlTextEntity> findByClusterIdAndTenantIdAndDigest(Long clusterId, Long tenantId, String digest);

    List<SqlTextEntity> findByClusterIdAndTenantId(Long clusterId, Long tenantId);
}

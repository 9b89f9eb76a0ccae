/*
 * Repository listing a cluster's servers by zone name and then ip, or the servers placed on a
 * host.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObServerRepository extends JpaRepository<ObServerEntity, Long> {

    List<ObServerEntity> findByObClusterIdOrderByZoneNameAscIpAsc(Long obClusterId);

    List<ObServerEntity> findByHostId(Long hostId);
}

/*
 * Repository for resource thresholds; findById takes a cluster id, since that is the key.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterResourceSettingsEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterResourceSettingsRepository extends JpaRepository<ObClusterResourceSettingsEntity, Long> {
}

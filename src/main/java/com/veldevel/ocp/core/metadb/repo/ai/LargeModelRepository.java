/*
 * Derived queries on models: by type, every model with a system status, the first model of a type
 * in a given status, and whether a provider still has models.
 */
package com.veldevel.ocp.core.metadb.repo.ai;

import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity.SystemStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LargeModelRepository extends JpaRepository<LargeModelEntity, Long> {

    List<LargeModelEntity> findByType(ModelType type);

    List<LargeModelEntity> findBySystemStatusIsNotNull();

    /**
     * No order is given, so if several rows match, the one returned is whichever the query yields
     * first.
     */
    Optional<LargeModelEntity> findFirstByTypeAndSystemStatus(ModelType type, SystemStatus systemStatus);

    boolean existsByProviderId(Long providerId);
}

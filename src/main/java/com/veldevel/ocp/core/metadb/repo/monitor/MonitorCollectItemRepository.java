/*
 * Repository for collect items with Specification queries for filtered lists; findByName relies on
 * the unique name column, and findBySqlIsNotNull lists only items carrying SQL.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MonitorCollectItemRepository extends JpaRepository<MonitorCollectItemEntity, Long>,
        JpaSpecificationExecutor<MonitorCollectItemEntity> {

    Optional<MonitorCollectItemEntity> findByName(String name);

    List<MonitorCollectItemEntity> findBySqlIsNotNull();
}

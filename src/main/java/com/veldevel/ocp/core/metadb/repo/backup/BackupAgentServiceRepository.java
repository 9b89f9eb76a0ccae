/*
 * Loads every row of one service, sorted by ascending id.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BackupAgentServiceRepository extends JpaRepository<BackupAgentServiceEntity, Long> {

    List<BackupAgentServiceEntity> findByServiceIdOrderById(Long serviceId);
}

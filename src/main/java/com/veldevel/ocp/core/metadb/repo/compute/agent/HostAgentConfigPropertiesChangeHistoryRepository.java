/*
 * Adds JpaSpecificationExecutor to the CRUD methods, so callers can filter change history with
 * Specification predicates combined at run time, together with paging and sorting.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface HostAgentConfigPropertiesChangeHistoryRepository extends
        JpaRepository<HostAgentConfigPropertiesChangeHistoryEntity, Long>,
        JpaSpecificationExecutor<HostAgentConfigPropertiesChangeHistoryEntity> {
}

/*
 * Audit history queries: Specification searches come from JpaSpecificationExecutor, and the JPQL
 * queries list operators and event types for filters and find events that follow a task. For
 * taskIds "7,17" the query compares ",7,17,", which the pattern "%,7,%" matches and "%,1,%" does
 * not, so a partial id never matches.
 */
package com.veldevel.ocp.core.metadb.repo.audit;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface AuditEventHistoryRepository extends JpaRepository<AuditEventHistoryEntity, Long>,
        JpaSpecificationExecutor<AuditEventHistoryEntity> {

    /** Distinct operators as [operatorId, operatorName] pairs. */
    @Query("select distinct h.operatorId, h.operatorName from AuditEventHistoryEntity h"
            + " where h.operatorId is not null order by h.operatorId")
    List<Object[]> findDistinctOperators();

    /** Events in the status whose comma-separated task ids hold one that the pattern (%,id,%) names. */
    @Query("select h from AuditEventHistoryEntity h where h.status = :status"
            + " and concat(',', h.taskIds, ',') like :taskIdPattern")
    List<AuditEventHistoryEntity> findByStatusAndTaskId(EventStatus status, String taskIdPattern);

    /**
     * Lists each event type that occurs only once and skips rows that have no type.
     */
    @Query("select distinct h.eventType from AuditEventHistoryEntity h where h.eventType is not null")
    List<EventType> findDistinctEventTypes();
}

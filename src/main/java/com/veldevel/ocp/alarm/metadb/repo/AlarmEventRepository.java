/*
 * Spring Data JPA repository for alarm events, with Specification filtering and three queries that
 * Spring derives from the method names.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.veldevel.ocp.alarm.model.OcpAlarmStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface AlarmEventRepository extends JpaRepository<AlarmEventEntity, Long>,
        JpaSpecificationExecutor<AlarmEventEntity> {

    /**
     * This query has no ordering, so when several rows match, which one it returns depends on the
     * database.
     */
    Optional<AlarmEventEntity> findFirstByAlarmTypeAndTargetAndStatus(String alarmType, String target,
            OcpAlarmStatus status);

    /**
     * Matches targets that begin with the prefix, as in SQL LIKE 'prefix%'.
     */
    List<AlarmEventEntity> findByAlarmTypeAndStatusAndTargetStartingWith(String alarmType, OcpAlarmStatus status,
            String targetPrefix);

    List<AlarmEventEntity> findByStatus(OcpAlarmStatus status);
}

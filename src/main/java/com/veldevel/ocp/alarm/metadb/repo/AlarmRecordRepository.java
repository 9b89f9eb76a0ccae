/*
 * Repository for status history rows; findByAlarmId returns one page of an alarm's records, with
 * size and sort taken from the Pageable.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmRecordRepository extends JpaRepository<AlarmRecordEntity, Long> {

    Page<AlarmRecordEntity> findByAlarmId(Long alarmId, Pageable pageable);
}

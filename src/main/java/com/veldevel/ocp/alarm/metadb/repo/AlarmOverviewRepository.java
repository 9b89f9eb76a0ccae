/*
 * Repository for overview rows; findByActiveAtBetween selects the rows whose activeAt lies in the
 * range, with both ends included.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmOverviewRepository extends JpaRepository<AlarmOverviewEntity, Long> {

    List<AlarmOverviewEntity> findByActiveAtBetween(OffsetDateTime start, OffsetDateTime end);
}

/*
 * Plain Spring Data CRUD repository for alarm group rows, keyed by Long id.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmGroupRepository extends JpaRepository<AlarmGroupEntity, Long> {}

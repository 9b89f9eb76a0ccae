/*
 * Plain Spring Data CRUD repository for notification rows.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmNotificationRepository extends JpaRepository<AlarmNotificationEntity, Long> {}

/*
 * Plain Spring Data CRUD repository for template rows.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmTemplateRepository extends JpaRepository<AlarmTemplateEntity, Long> {}

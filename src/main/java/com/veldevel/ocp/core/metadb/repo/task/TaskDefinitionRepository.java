/*
 * Plain CRUD access to task definitions by their fixed id.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaskDefinitionRepository extends JpaRepository<TaskDefinitionEntity, Long> {
}

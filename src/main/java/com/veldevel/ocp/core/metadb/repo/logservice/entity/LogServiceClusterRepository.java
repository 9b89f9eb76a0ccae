package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Only the inherited CRUD methods, by generated Long id.
 */
public interface LogServiceClusterRepository extends JpaRepository<LogServiceClusterEntity, Long> {}

/*
 * Checks whether a template name is taken, and pages templates whose name contains a substring,
 * which Spring Data matches as a LIKE on '%name%'.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repository;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogParameterTemplateEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogParameterTemplateRepository extends JpaRepository<BinlogParameterTemplateEntity, Long> {

    boolean existsByName(String name);

    Page<BinlogParameterTemplateEntity> findByNameContaining(String name, Pageable pageable);
}

/*
 * Gives parameter templates only the inherited JPA operations for save, lookup by id, listing and
 * delete.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterTemplateEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyParameterTemplateRepository extends JpaRepository<ObproxyParameterTemplateEntity, Long> {
}

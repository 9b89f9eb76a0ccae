/*
 * Gives the parameter change log only the inherited JPA operations; no custom query is declared.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterChangeEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyParameterChangeRepository extends JpaRepository<ObproxyParameterChangeEntity, Long> {
}

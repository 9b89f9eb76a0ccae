/*
 * Gives load-balancer services only the inherited JPA operations: save, find by id, list and
 * delete.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLbServiceEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyLbServiceRepository extends JpaRepository<ObproxyLbServiceEntity, Long> {
}

/*
 * Looks up load-balance apps by owning cluster or by name.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLoadBalanceAppEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyLoadBalanceAppRepository extends JpaRepository<ObproxyLoadBalanceAppEntity, Long> {

    List<ObproxyLoadBalanceAppEntity> findByClusterId(Long clusterId);

    /**
     * Names are unique across all apps, so at most one matches; empty when none does.
     */
    Optional<ObproxyLoadBalanceAppEntity> findByName(String name);
}

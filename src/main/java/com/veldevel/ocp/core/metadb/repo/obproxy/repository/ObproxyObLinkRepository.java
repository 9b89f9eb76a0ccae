/*
 * Walks cluster links in either direction.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyObLinkEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyObLinkRepository extends JpaRepository<ObproxyObLinkEntity, Long> {

    /**
     * Links that start from one obproxy cluster.
     */
    List<ObproxyObLinkEntity> findByClusterId(Long clusterId);

    /**
     * Links that point at one ob cluster, from any obproxy cluster.
     */
    List<ObproxyObLinkEntity> findByObClusterId(Long obClusterId);
}

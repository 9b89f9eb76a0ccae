/*
 * Looks up IDCs by name, checks whether a region still has any, loads the IDCs of several regions
 * at once, and pages through those that are not availability zones.
 */
package com.veldevel.ocp.core.metadb.repo.compute;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface IdcRepository extends JpaRepository<IdcEntity, Long> {

    Optional<IdcEntity> findByName(String name);

    boolean existsByRegionId(Long regionId);

    List<IdcEntity> findByRegionIdIn(Collection<Long> regionIds);

    /**
     * Keeps rows whose azone is null or false, so an IDC with azone true is left out.
     */
    Page<IdcEntity> findByAzoneIsNullOrAzoneFalse(Pageable pageable);
}

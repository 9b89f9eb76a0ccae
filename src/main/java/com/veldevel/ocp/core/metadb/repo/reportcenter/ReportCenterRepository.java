/*
 * Searches reports by name and type, and lists them by status.
 */
package com.veldevel.ocp.core.metadb.repo.reportcenter;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ReportCenterRepository extends JpaRepository<ReportCenterEntity, Long> {

    /** Reports whose name holds nameLike (all when null), of the types (all when null). */
    @Query("select r from ReportCenterEntity r where (:nameLike is null or r.name like concat('%', :nameLike, '%'))"
            + " and (:types is null or r.reportType in :types)")
    Page<ReportCenterEntity> search(String nameLike, Collection<ReportType> types, Pageable pageable);

    /**
     * An exact match on the stored status text, case included, such as CREATING for reports not
     * yet written.
     */
    List<ReportCenterEntity> findByStatus(String status);
}

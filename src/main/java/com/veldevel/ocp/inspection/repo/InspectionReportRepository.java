/*
 * Spring Data repository of inspection reports. Its derived delete removes all reports created
 * before a time, in a transaction, and returns the count.
 */
package com.veldevel.ocp.inspection.repo;

import com.veldevel.ocp.inspection.entity.InspectionReportEntity;

import java.time.OffsetDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface InspectionReportRepository extends JpaRepository<InspectionReportEntity, Long> {

    @Transactional
    long deleteByCreateTimeBefore(OffsetDateTime time);
}

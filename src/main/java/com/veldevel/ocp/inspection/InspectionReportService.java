/*
 * Deletes inspection reports older than a number of days and logs how many were removed.
 */
package com.veldevel.ocp.inspection;

import com.veldevel.ocp.inspection.repo.InspectionReportRepository;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class InspectionReportService {

    private final InspectionReportRepository reportRepository;

    /** Deletes the reports made more than the days ago. */
    public void cleanupInspectionReportBeforeDays(Integer days) {
        // Example: days 30 removes every report created before this moment 30 days ago. days must
        // be non-null for the unboxing.
        long deleted = reportRepository.deleteByCreateTimeBefore(OffsetDateTime.now().minusDays(days));
        log.info("deleted {} inspection reports older than {} days", deleted, days);
    }
}

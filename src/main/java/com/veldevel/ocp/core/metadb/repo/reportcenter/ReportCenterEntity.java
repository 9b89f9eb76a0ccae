/*
 * Maps a generated report: its type, chosen fields, status, error, times and the spreadsheet
 * bytes.
 */
package com.veldevel.ocp.core.metadb.repo.reportcenter;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A report: CREATING until the schedule writes its spreadsheet, then SUCCESSFUL or FAILED. */
@Data
@Entity
@Table(name = "report_center")
public class ReportCenterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(length = 128)
    private String name;
    /**
     * Saved as the constant's name in at most 32 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private ReportType reportType;
    /** The chosen fields, comma separated. */
    @Column(length = 2048)
    private String fields;
    /**
     * Plain text, not an enum, so the values written here must match the text passed to
     * ReportCenterRepository.findByStatus.
     */
    @Column(length = 16)
    private String status;
    @Column(length = 1024)
    private String errorMessage;
    private OffsetDateTime createTime;
    private OffsetDateTime finishTime;
    /**
     * The whole file sits in the row; loading a report reads its bytes too, as basic fields load
     * eagerly by default.
     */
    @Column(columnDefinition = "LONGBLOB")
    private byte[] content;
}

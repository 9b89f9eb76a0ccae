/*
 * A report as listed and as returned on creation, without its spreadsheet bytes; fields is the
 * comma-joined column list and status is CREATING, SUCCESSFUL or FAILED.
 */
package com.veldevel.ocp.report.center.model;

import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ReportCenterSummary {

    private Long id;
    private String name;
    private ReportType reportType;
    private String fields;
    private String status;
    private String errorMessage;
    private OffsetDateTime createTime;
    private OffsetDateTime finishTime;
}

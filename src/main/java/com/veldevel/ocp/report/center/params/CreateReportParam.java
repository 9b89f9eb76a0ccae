/*
 * Input of createReport: the name later serves as the download file name, and any field the report
 * type's entity does not expose makes creation fail.
 */
package com.veldevel.ocp.report.center.params;

import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class CreateReportParam {

    @NotBlank
    private String name;
    @NotNull
    private ReportType reportType;
    /** Fields of the type, as queryTargetFields lists them. */
    @NotEmpty
    private List<String> fields;
}

package com.veldevel.ocp.report.center.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A field a report of the type can hold, and the simple name of its type. */
@Data
@AllArgsConstructor
public class ReportCenterField {

    private String name;
    /**
     * Simple class name, such as String, Long or OffsetDateTime.
     */
    private String type;
}

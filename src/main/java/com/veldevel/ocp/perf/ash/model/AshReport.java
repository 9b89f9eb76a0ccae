package com.veldevel.ocp.perf.ash.model;

import com.veldevel.ocp.perf.sql.diag.model.AshReportResult;

/** A kept ASH report's data. */
public class AshReport extends AshReportResult {
}

package com.veldevel.ocp.perf.sql.diag.model;

import java.util.Map;

import lombok.Data;

/** Samples in the range, and their counts by event, by session and by SQL, most first. */
@Data
public class AshReportResult {

    private long samples;
    private Map<String, Long> topEvents;
    private Map<String, Long> topSessions;
    private Map<String, Long> topSqls;
}

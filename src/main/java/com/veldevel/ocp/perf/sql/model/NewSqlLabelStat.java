/*
 * Holds, for one SQL id, whether it is flagged as new and when it was first seen.
 */
package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class NewSqlLabelStat {

    private String sqlId;

    private boolean newSql;

    private OffsetDateTime firstSeen;
}

/*
 * Lombok data holder for a named, described set of parameter name-to-value pairs, with creation
 * and update times.
 */
package com.veldevel.ocp.binlog.internal.model;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Data;

@Data
public class BinlogClusterParameterTemplate {

    private Long id;
    private String name;
    private String description;
    private Map<String, String> parameters;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}

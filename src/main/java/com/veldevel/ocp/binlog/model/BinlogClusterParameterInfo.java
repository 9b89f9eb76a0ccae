package com.veldevel.ocp.binlog.model;

import lombok.Data;

/** A cluster parameter the servers know (binlog/parameters.json); valueType is INT or STRING. */
@Data
public class BinlogClusterParameterInfo {

    private String name;
    private String defaultValue;
    private String valueType;
    private String description;
    private String sinceVersion;
}

/*
 * Data holder describing a parameter: its name, default, value type, description and sinceVersion
 * text.
 */
package com.veldevel.ocp.binlog.model;

import lombok.Data;

@Data
public class BinlogClusterParameterInfo {

    private String name;
    private String defaultValue;
    private String valueType;
    private String description;
    private String sinceVersion;
}

/*
 * Data holder for one parameter's name, current value, default and description.
 */
package com.veldevel.ocp.binlog.model;

import lombok.Data;

@Data
public class BinlogClusterParameter {

    private String name;
    private String value;
    private String defaultValue;
    private String description;
}

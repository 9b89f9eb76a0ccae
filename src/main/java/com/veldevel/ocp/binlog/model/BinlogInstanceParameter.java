/*
 * Data holder for a parameter name, its value and a level string.
 */
package com.veldevel.ocp.binlog.model;

import lombok.Data;

@Data
public class BinlogInstanceParameter {

    private String name;
    private String value;
    private String level;
}

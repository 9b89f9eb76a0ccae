package com.veldevel.ocp.binlog.model;

import lombok.Data;

/** A parameter's value for an instance; level (CLUSTER or INSTANCE) is where it is set. */
@Data
public class BinlogInstanceParameter {

    private String name;
    private String value;
    private String level;
}

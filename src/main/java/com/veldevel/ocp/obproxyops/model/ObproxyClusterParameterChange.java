/*
 * Records one change to a named parameter, from oldValue to newValue, with its operator and
 * creation time.
 */
package com.veldevel.ocp.obproxyops.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ObproxyClusterParameterChange {

    private Long id;
    private String name;
    private String oldValue;
    private String newValue;
    private String operator;
    private OffsetDateTime createTime;
}

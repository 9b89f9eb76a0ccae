/*
 * A named, described set of proxy parameter values, name to value as strings, with creation and
 * update times.
 */
package com.veldevel.ocp.obproxyops.model;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Data;

@Data
public class ObproxyParameterTemplate {

    private Long id;
    private String name;
    private String description;
    private Map<String, String> parameters;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}

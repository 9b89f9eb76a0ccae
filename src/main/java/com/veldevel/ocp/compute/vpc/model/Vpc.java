package com.veldevel.ocp.compute.vpc.model;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A VPC as the API shows it.
 */
@Data
public class Vpc {

    private Long id;
    private String name;
    private String description;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}

/*
 * VPC as VpcServiceImpl returns it, copied from the stored entity with both timestamps.
 */
package com.veldevel.ocp.compute.vpc.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class Vpc {

    private Long id;
    private String name;
    private String description;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}

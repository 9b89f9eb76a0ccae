package com.veldevel.ocp.compute.vpc.model;

import lombok.Data;

/**
 * New name (kept when null) and description of a VPC.
 */
@Data
public class UpdateVpcRequest {

    private String name;
    private String description;
}

/*
 * VPC edit request; in VpcServiceImpl a null name keeps the old name.
 */
package com.veldevel.ocp.compute.vpc.model;

import lombok.Data;

@Data
public class UpdateVpcRequest {

    private String name;
    private String description;
}

/*
 * Request body for a new VPC; the name must not be blank, and the description is optional.
 */
package com.veldevel.ocp.compute.vpc.model;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class CreateVpcRequest {

    @NotBlank
    private String name;
    private String description;
}

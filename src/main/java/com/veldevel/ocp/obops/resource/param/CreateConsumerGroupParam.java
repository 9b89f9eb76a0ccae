package com.veldevel.ocp.obops.resource.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** The consumer group to create in a tenant. */
@Data
public class CreateConsumerGroupParam {

    @NotBlank
    private String name;

    private String comment;
}

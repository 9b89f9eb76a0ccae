/*
 * A new consumer group's required non-blank name and its optional comment, which is sent as empty
 * when null.
 */
package com.veldevel.ocp.obops.resource.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class CreateConsumerGroupParam {

    @NotBlank
    private String name;

    private String comment;
}

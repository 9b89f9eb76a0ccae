/*
 * A new plan's required name, optional comment and optional directives; the service treats null
 * directives as none and a null comment as empty.
 */
package com.veldevel.ocp.obops.resource.param;

import com.veldevel.ocp.obops.resource.model.ResourcePlan;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

@Data
public class CreateResourcePlanParam {

    @NotBlank
    private String name;

    private String comment;

    private List<ResourcePlan.Directive> directives;
}

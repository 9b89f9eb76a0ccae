package com.veldevel.ocp.obops.resource.param;

import com.veldevel.ocp.obops.resource.model.ResourcePlan;

import java.util.List;

import lombok.Data;

/** A resource plan's new comment and its new directives, each left as it is when null. */
@Data
public class ModifyResourcePlanParam {

    /**
     * These fields carry no validation, so any string, empty included, is accepted.
     */
    private String comment;

    private List<ResourcePlan.Directive> directives;
}

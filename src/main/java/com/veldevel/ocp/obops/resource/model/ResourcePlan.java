/*
 * A resource plan, whether it is the tenant's current plan, and its per-group directives; each
 * Directive share defaults to 100.
 */
package com.veldevel.ocp.obops.resource.model;

import java.util.List;

import lombok.Data;

@Data
public class ResourcePlan {

    private String name;

    private String comment;

    private Boolean enabled;

    private List<Directive> directives;

    @Data
    public static class Directive {

        private String groupName;

        private Integer mgmtP1 = 100;

        private Integer utilizationLimit = 100;
    }
}

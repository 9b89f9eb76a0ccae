package com.veldevel.ocp.obops.resource.model;

import java.util.List;

import lombok.Data;

/**
 * A resource plan of a tenant (DBA_RSRC_PLANS), whether it is the one in force, and its directives.
 */
@Data
public class ResourcePlan {

    private String name;

    private String comment;

    private Boolean enabled;

    private List<Directive> directives;

    /** What the plan gives a consumer group: CPU share and limit in percent, 100 unless set. */
    @Data
    public static class Directive {

        private String groupName;

        private Integer mgmtP1 = 100;

        private Integer utilizationLimit = 100;
    }
}

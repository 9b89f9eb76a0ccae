package com.veldevel.ocp.core.security.organization.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource bound to an organization: its type (e.g. OB_CLUSTER, COMPUTE_HOST) and id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Resource {

    private String resourceType;
    private Long resourceId;
}

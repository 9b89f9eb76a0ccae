package com.veldevel.ocp.core.security.organization.model;

import lombok.Data;

/**
 * Organization as the service returns it, copied from its entity.
 */
@Data
public class Organization {

    private Long id;
    private String name;
    private String externalId;
}

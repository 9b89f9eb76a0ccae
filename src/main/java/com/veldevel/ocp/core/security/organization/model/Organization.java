package com.veldevel.ocp.core.security.organization.model;

import lombok.Data;

/**
 * An organization; externalId is its key in an outside system, null when it has none.
 */
@Data
public class Organization {

    private Long id;
    private String name;
    private String externalId;
}

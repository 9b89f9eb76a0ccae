package com.veldevel.ocp.core.security.organization.param;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * Targets may repeat or include the source; both are dropped.
 */
@Data
public class ShareResourceParam {

    @NotEmpty
    private List<Long> targetOrganizationIds;

    @NotEmpty
    private List<@Valid ResourceParam> resources;
}

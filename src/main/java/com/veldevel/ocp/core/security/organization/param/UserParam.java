package com.veldevel.ocp.core.security.organization.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * Names the user to move into or out of an organization.
 */
@Data
public class UserParam {

    @NotNull
    private Long userId;
}

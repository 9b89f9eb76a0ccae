package com.veldevel.ocp.core.security.organization.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * The user to put into an organization.
 */
@Data
public class UserParam {

    @NotNull
    private Long userId;
}

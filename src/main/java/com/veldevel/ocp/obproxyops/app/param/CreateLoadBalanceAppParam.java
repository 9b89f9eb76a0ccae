/*
 * Request body for a new app; the name must not be blank.
 */
package com.veldevel.ocp.obproxyops.app.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class CreateLoadBalanceAppParam {

    @NotBlank
    private String name;
    private String settings;
}

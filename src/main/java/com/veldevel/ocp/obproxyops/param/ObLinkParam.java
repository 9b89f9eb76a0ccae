/*
 * One database cluster to link, identified by its required id.
 */
package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ObLinkParam {

    @NotNull
    private Long obClusterId;
}

/*
 * The hosts, at least one and by id, to install proxies on.
 */
package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class InstallObproxyParam {

    @NotEmpty
    private List<Long> hostIds;
}

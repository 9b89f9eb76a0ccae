/*
 * Names at least one proxy cluster and the non-blank name of the database cluster to unlink from
 * them.
 */
package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class DeleteObLinkParam {

    @NotEmpty
    private List<Long> obproxyClusterIds;

    @NotBlank
    private String obClusterName;
}

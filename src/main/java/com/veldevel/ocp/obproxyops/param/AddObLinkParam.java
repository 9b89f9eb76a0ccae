/*
 * Names the proxy clusters and the database clusters to link; both lists must be non-empty, and
 * each ObLinkParam is validated too.
 */
package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class AddObLinkParam {

    @NotEmpty
    private List<Long> obproxyClusterIds;

    @NotEmpty
    private List<@Valid ObLinkParam> obLinks;
}

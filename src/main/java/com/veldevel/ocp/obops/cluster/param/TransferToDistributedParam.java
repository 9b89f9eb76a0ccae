/*
 * Package name and zones for the transfer to distributed; needs at least one zone, each checked by
 * its own rules.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class TransferToDistributedParam {

    @NotBlank
    private String rpmName;

    @Valid
    @NotEmpty
    private List<CreateObClusterParam.ZoneParam> zones;
}

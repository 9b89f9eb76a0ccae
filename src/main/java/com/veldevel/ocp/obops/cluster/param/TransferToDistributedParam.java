package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * The new zones, with the hosts of their servers, that make a one-server cluster distributed, and the server
 * package (a software package) installed on those hosts.
 */
@Data
public class TransferToDistributedParam {

    @NotBlank
    private String rpmName;

    @Valid
    @NotEmpty
    private List<CreateObClusterParam.ZoneParam> zones;
}

package com.veldevel.ocp.obops.parameter.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

/** A value to set: on the servers or tenants given, else on the whole cluster. */
@Data
public class SetClusterParameterParam {

    @NotBlank
    private String name;
    @NotNull
    private String value;
    /**
     * Servers as ip:port. A parameter's type allows either servers or tenants, not both.
     */
    private List<String> servers;
    private List<String> tenants;
}

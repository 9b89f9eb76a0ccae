package com.veldevel.ocp.obproxyops.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

/** A new proxy cluster: its servers on the hosts, the passwords of proxysys and proxyro, the clusters it links. */
@Data
public class CreateObproxyClusterParam {

    @NotBlank
    private String name;

    @NotBlank
    private String version;

    @NotEmpty
    private List<Long> hostIds;

    @NotNull
    private Integer sqlPort;

    @NotNull
    private Integer exportPort;

    /**
     * Write-only: Jackson reads the passwords from requests but never writes them out.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @NotBlank
    private String password;

    /**
     * Optional, unlike password.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String proxyroPassword;

    /**
     * Not required, unlike the other fields.
     */
    private List<Long> obClusterIds;
}

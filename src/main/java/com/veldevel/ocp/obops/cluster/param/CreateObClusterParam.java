/*
 * Everything needed to create a cluster: name and ids, passwords, package, ports, install path,
 * parameters, the zones with their hosts, an optional primary cluster, and a description.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CreateObClusterParam {

    @NotBlank
    private String name;

    @NotNull
    private Long obClusterId;

    /**
     * This and the proxy password are accepted from JSON but never written back out.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String obproxyUserPassword;

    @NotBlank
    private String rpmName;

    /**
     * Defaults apply when the field is absent from input: 2881 here, 2882 for RPC, and the home
     * path below.
     */
    private Integer sqlPort = 2881;

    private Integer rpcPort = 2882;

    private String homePath = "/home/admin/observer";

    private Map<String, String> parameters;

    @Valid
    @NotEmpty
    private List<ZoneParam> zones;

    private PrimaryClusterInfo primaryClusterInfo;

    private String description;

    @Data
    public static class ZoneParam {

        @NotBlank
        private String name;

        @NotEmpty
        private List<Long> hostIds;
    }

    /**
     * Optional reference to a primary cluster by id; its root password is write-only in JSON like
     * the other passwords.
     */
    @Data
    public static class PrimaryClusterInfo {

        private Long clusterId;

        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        private String rootSysPassword;
    }
}

/*
 * A tenant's key (proxy cluster, cluster, tenant) and its service names; bean validation rejects a
 * blank part of the key.
 */
package com.veldevel.ocp.configurl.model;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

@Data
public class TenantBasicInfo {

    @NotBlank
    private String obproxyClusterName;

    @NotBlank
    private String clusterName;

    @NotBlank
    private String tenantName;

    private List<String> serviceNames;
}

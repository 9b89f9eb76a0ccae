/*
 * Cluster, tenant, user and password for a JDBC sign-in, plus its target strings; the password is
 * read from JSON but never written out.
 */
package com.veldevel.ocp.service.credential.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ObJdbcCredentialProperty {

    private String clusterName;

    private String tenantName;

    private String username;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    private List<String> targets;
}

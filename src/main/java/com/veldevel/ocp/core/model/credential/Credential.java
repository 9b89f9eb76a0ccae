/*
 * Data holder for a stored credential: its target type, user name, cluster and tenant names,
 * whether it authenticates by private key, its target list and its owner id.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class Credential {

    private Long id;

    private String name;

    private String description;

    private AccessTargetType targetType;

    private String username;

    private String clusterName;

    private String tenantName;

    private Boolean privateKeyAuth;

    private List<String> targets;

    private Long userId;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}

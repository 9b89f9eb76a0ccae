package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.Builder;
import lombok.Data;

/**
 * Filters of the credential list: the target type and a keyword matched anywhere in the name,
 * description, username, cluster, tenant or targets.
 */
@Data
@Builder
public class SearchCredentialParam {

    private AccessTargetType resourceType;

    private String keyword;
}

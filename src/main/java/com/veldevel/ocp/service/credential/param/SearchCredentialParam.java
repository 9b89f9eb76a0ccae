/*
 * Filter for listing credentials, made with the builder from a target type and a keyword.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SearchCredentialParam {

    private AccessTargetType resourceType;

    private String keyword;
}

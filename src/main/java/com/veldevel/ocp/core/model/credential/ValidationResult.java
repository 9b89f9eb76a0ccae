/*
 * Data holder for the result of validating one credential: its id, name, target type, success
 * flag, message and a map of failed targets.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.Map;

import lombok.Data;

@Data
public class ValidationResult {

    private Long credentialId;

    private String name;

    private AccessTargetType targetType;

    private boolean succeeded;

    private String message;

    private Map<String, String> failedTargets;
}

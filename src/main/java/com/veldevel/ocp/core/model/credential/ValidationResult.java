package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.Map;

import lombok.Data;

/**
 * Outcome of trying a credential: succeeded when every target accepted it; failedTargets maps each
 * target that did not to the reason.
 */
@Data
public class ValidationResult {

    /** The stored credential tried, null for one not stored yet. */
    private Long credentialId;

    private String name;

    private AccessTargetType targetType;

    private boolean succeeded;

    private String message;

    private Map<String, String> failedTargets;
}

package com.veldevel.ocp.security.model;

import lombok.Builder;
import lombok.Data;

/**
 * The outcome of a test login: whether it succeeded, and the identity provider's answer or the reason of the failure.
 */
@Data
@Builder
public class SsoTestResult {

    private boolean success;

    /**
     * The provider's answer on success, otherwise the reason for the failure.
     */
    private String result;
}

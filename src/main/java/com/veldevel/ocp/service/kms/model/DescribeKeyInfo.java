package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A master key's state, named as KMS clients read it. */
@Data
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class DescribeKeyInfo {

    private String keyId;

    /**
     * Enabled for own keys; otherwise, whatever state the outside KMS reports.
     */
    private String keyState;

    private String requestId;
}

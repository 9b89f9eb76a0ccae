/*
 * The answer of generateDataKey, written as KeyId, Plaintext, CiphertextBlob and RequestId.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class GenerateDataKeyInfo {

    private String keyId;

    private String plaintext;

    /**
     * Passed back to decryptDataKey to get the plaintext again.
     */
    private String ciphertextBlob;

    private String requestId;
}

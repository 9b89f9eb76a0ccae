/*
 * The answer of decryptDataKey, for own and outside keys alike; UpperCamelCase naming writes the
 * JSON fields as KeyId, Plaintext and RequestId.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;

/** An encrypted data key back in plain (Base64). */
@Data
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class DecryptDataKeyInfo {

    private String keyId;

    private String plaintext;

    private String requestId;
}

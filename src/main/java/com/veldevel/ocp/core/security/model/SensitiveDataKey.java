package com.veldevel.ocp.core.security.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The RSA public key (Base64) that clients use to encrypt secrets sent to the server.
 */
@Data
@AllArgsConstructor
public class SensitiveDataKey {

    private String publicKey;
}

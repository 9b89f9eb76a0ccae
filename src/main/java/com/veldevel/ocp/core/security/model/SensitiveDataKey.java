/*
 * Data holder for a single public key string.
 */
package com.veldevel.ocp.core.security.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SensitiveDataKey {

    private String publicKey;
}

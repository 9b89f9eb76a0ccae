/*
 * Lombok-generated bean, with a builder and constructors, pairing a KMS request message with the
 * algorithm, key id and signature claimed for it.
 */
package com.veldevel.ocp.server.common.config.security.accesskey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class KmsAuthenticationParam {

    private String algorithm;

    private String accessKeyId;

    private String signature;

    private KmsRequestMessage kmsRequestMessage;

}

/*
 * Lombok-generated mutable bean, with a builder and both constructors, grouping a signature, its
 * algorithm, key id, date header and request message.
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
public class AuthenticationParam {

    private String algorithm;

    private String accessKeyId;

    private String signature;

    private String headerDate;

    private RequestMessage requestMessage;

}

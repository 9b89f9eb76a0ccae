/*
 * Lombok bean holding the HTTP method and query parameters from which KmsDigestUtils builds the
 * string it signs.
 */
package com.veldevel.ocp.server.common.config.security.accesskey;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class KmsRequestMessage {

    private String method;

    private Map<String, String> queryParams;

}

package com.veldevel.ocp.server.common.config.security.accesskey;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The parts of a request that a user access-key signature covers (see DigestUtils).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RequestMessage {

    private String method;

    /** The path as sent, context path included, not decoded. */
    private String uri;

    /** The decoded query parameters; the body's form fields are not among them. */
    private Map<String, List<String>> queryParams;

    private String contentType;

    /** The request body, empty when there is none. */
    private byte[] body;
}

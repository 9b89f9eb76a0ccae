package com.veldevel.ocp.server.common.config.security.accesskey;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The parts of a request that a user access-key signature covers. */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RequestMessage {

    private String method;

    private String uri;

    /**
     * Each name maps to all its values. Signing sorts names and values, so map order does not
     * matter.
     */
    private Map<String, List<String>> queryParams;

    private String contentType;

    private byte[] body;
}

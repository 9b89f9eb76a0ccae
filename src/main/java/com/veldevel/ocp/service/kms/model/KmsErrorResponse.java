/*
 * Holds a KMS error answer's success flag, status, message and request id, built with its builder.
 */
package com.veldevel.ocp.service.kms.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class KmsErrorResponse {

    private boolean successful;

    private int status;

    private String message;

    private String requestId;
}

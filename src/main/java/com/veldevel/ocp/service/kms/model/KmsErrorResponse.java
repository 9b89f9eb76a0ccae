package com.veldevel.ocp.service.kms.model;

import lombok.Builder;
import lombok.Data;

/** The answer to a KMS call that was refused. */
@Data
@Builder
public class KmsErrorResponse {

    private boolean successful;

    private int status;

    private String message;

    private String requestId;
}

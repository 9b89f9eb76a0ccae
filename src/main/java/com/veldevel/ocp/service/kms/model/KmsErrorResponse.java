package com.veldevel.ocp.service.kms.model;

import lombok.Builder;
import lombok.Data;

/**
 * The answer to a KMS call that was refused: the KMS clients read status, message and the id of
 * their request rather than the platform's usual error body.
 */
@Data
@Builder
public class KmsErrorResponse {

    private boolean successful;

    private int status;

    private String message;

    private String requestId;
}

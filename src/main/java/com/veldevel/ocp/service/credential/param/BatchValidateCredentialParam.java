/*
 * Carries the ids of stored credentials to check in one request.
 */
package com.veldevel.ocp.service.credential.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchValidateCredentialParam {

    private List<Long> credentialIds;
}

package com.veldevel.ocp.service.credential.param;

import java.util.List;

import lombok.Data;

/** Stored credentials to try, each against its own targets. */
@Data
public class BatchValidateCredentialParam {

    private List<Long> credentialIds;
}

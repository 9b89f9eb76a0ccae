package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/** A tenant's tablespace and the algorithm it encrypts with. */
@Data
public class Tablespace {

    private Long tablespaceId;

    private String name;

    private String encryptionAlgorithm;
}

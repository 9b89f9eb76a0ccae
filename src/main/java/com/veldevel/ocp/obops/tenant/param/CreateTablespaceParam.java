package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** A tablespace's name and encryption algorithm. */
@Data
public class CreateTablespaceParam {

    private String name;

    private String encryptionAlgorithm;
}

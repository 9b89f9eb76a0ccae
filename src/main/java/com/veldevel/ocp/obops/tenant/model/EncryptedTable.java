package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/** A table of an encrypted tablespace (V$OB_ENCRYPTED_TABLES). */
@Data
public class EncryptedTable {

    /**
     * The table name plus its algorithm and status, as the tenant reports them.
     */
    private String tableName;

    private String encryptionAlgorithm;

    private String status;
}

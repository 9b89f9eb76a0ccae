package com.veldevel.ocp.core.metadb.repo.kms;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** A master key of the program's own KMS, usable only by the access key it was made for. */
@Data
@Entity
@Table(name = "kms_master_key")
public class KmsMasterKeyEntity {

    /**
     * Assigned by the caller, not generated, so the repository is keyed by String.
     */
    @Id
    @Column(length = 64)
    private String keyId;

    @Column(nullable = false, length = 128)
    private String accessKeyId;

    /**
     * The key is stored only in encrypted form, up to 512 characters.
     */
    @Column(nullable = false, length = 512)
    private String encryptedKey;

    @Column(length = 32)
    private String provider;
}

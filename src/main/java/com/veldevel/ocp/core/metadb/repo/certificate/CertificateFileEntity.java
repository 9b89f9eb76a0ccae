/*
 * JPA mapping of certificate_file, one row per file of a certificate group. A row holds the file's
 * kind stored by name, its subject and issuer text, an expiry time and its raw bytes in a
 * MEDIUMBLOB.
 */
package com.veldevel.ocp.core.metadb.repo.certificate;

import com.veldevel.ocp.core.model.ob.CertificateGroup.FileKind;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** One uploaded file of a certificate group; a private key's content is stored encrypted. */
@Data
@Entity
@Table(name = "certificate_file")
public class CertificateFileEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required; ties the file to its certificate group.
     */
    @Column(nullable = false)
    private Long groupId;

    @Column(nullable = false, length = 256)
    private String name;

    /**
     * Required, and stored by name in a varchar of at most 32 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    private FileKind kind;

    @Column(length = 1024)
    private String subject;

    @Column(length = 1024)
    private String issuer;

    private OffsetDateTime expireTime;

    /**
     * Required; no lazy fetch is set, so the bytes load with the row as a byte array.
     */
    @Column(nullable = false, columnDefinition = "MEDIUMBLOB")
    private byte[] content;
}

/*
 * Persists named certificate groups in table certificate_group, with an optional description and a
 * creation time; each row's id comes from the database identity column.
 */
package com.veldevel.ocp.core.metadb.repo.certificate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "certificate_group")
public class CertificateGroupEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required, unique and at most 128 characters, so an insert with a taken name fails at the
     * database.
     */
    @Column(nullable = false, unique = true, length = 128)
    private String name;

    @Column(length = 256)
    private String description;

    private OffsetDateTime createTime;
}

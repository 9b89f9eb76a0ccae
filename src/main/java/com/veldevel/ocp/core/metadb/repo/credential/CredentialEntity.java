/*
 * Stores credentials in table credential, one row per name per user, holding the target type, the
 * account fields, an optional target list, and the encrypted secret or private key.
 */
package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

import lombok.Data;

/** A credential of a user's credential box; secret and privateKey are stored encrypted. */
@Data
@Entity
@Table(name = "credential", uniqueConstraints = @UniqueConstraint(columnNames = {"userId", "name"}))
public class CredentialEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long userId;

    @Column(nullable = false, length = 128)
    private String name;

    @Column(length = 256)
    private String description;

    // Required, stored as constant name up to 32 characters, so longer constant names would not
    // fit.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    private AccessTargetType targetType;

    @Column(length = 128)
    private String username;

    // Together with targetType and username, these fields are the columns that
    // CredentialRepository matches to find a credential for an account.
    @Column(length = 128)
    private String clusterName;

    @Column(length = 128)
    private String tenantName;

    // Up to 2048 characters; the search query matches the keyword inside this text.
    @Column(length = 2048)
    private String targets;

    // 1024 characters hold the encrypted form, so a longer plain secret may not fit once
    // encrypted.
    @Column(length = 1024)
    private String secret;

    // TEXT, so an encrypted key of any length fits.
    @Column(columnDefinition = "TEXT")
    private String privateKey;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}

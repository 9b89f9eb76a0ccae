/*
 * Stores one SSO integration per unique name, with its protocol and that protocol's parameters as
 * JSON text.
 */
package com.veldevel.ocp.security.entity;

import com.veldevel.ocp.security.model.SsoType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** An SSO integration row of the metadb. */
@Data
@Entity
@Table(name = "iam_sso_integration")
public class SsoIntegrationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 64)
    private String name;

    /**
     * Stored as the enum constant's name, such as OIDC.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, columnDefinition = "varchar(16)")
    private SsoType type;

    @Column(nullable = false, columnDefinition = "text")
    private String ssoParameter;

    /**
     * Comma-separated role names; SsoIntegrationServiceImpl trims each one, and blank means none.
     */
    private String defaultRoleNames;

    /**
     * When set, the row is read as a test integration.
     */
    @Column(length = 64)
    private String testLoginId;
}

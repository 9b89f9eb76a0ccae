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

/**
 * An SSO integration row of the metadb. A row with a test login id is a test integration.
 */
@Data
@Entity
@Table(name = "iam_sso_integration")
public class SsoIntegrationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The registration id in the sign-in URLs. */
    @Column(nullable = false, unique = true, length = 64)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, columnDefinition = "varchar(16)")
    private SsoType type;

    /** The type's parameters as JSON (the fields of Oauth2SsoParameter, OidcSsoParameter or Saml2SsoParameter). */
    @Column(nullable = false, columnDefinition = "text")
    private String ssoParameter;

    /** Comma-separated role names given to users created by their first sign-in. */
    private String defaultRoleNames;

    @Column(length = 64)
    private String testLoginId;
}

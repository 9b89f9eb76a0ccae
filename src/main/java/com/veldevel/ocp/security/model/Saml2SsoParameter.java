/*
 * Turns a SAML2 identity provider's entity id, single sign-on URL and certificate into a Spring
 * Security relying-party registration whose assertions are verified with that certificate.
 */
package com.veldevel.ocp.security.model;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.Data;

import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;

/** A SAML2 identity provider and the assertion attributes that give the new user's username, email and roles. */
@Data
public class Saml2SsoParameter {

    private String idpEntityId;

    private String idpSingleSignOnUrl;

    /**
     * Certificate text, typically PEM with BEGIN and END lines, which the X.509 factory reads from
     * its UTF-8 bytes.
     */
    private String idpCertificate;

    private String usernameAttributeName;

    private String emailAttributeName;

    private String roleAttributeName;

    public RelyingPartyRegistration toRelyingPartyRegistration(String registrationId) {
        // Parsed first, so a bad certificate fails before any registration is built.
        X509Certificate certificate = parseCertificate();
        return RelyingPartyRegistration.withRegistrationId(registrationId)
                .assertingPartyMetadata(party -> party.entityId(idpEntityId)
                        .singleSignOnServiceLocation(idpSingleSignOnUrl)
                        .verificationX509Credentials(credentials ->
                                credentials.add(Saml2X509Credential.verification(certificate))))
                .build();
    }

    private X509Certificate parseCertificate() {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(idpCertificate.getBytes(StandardCharsets.UTF_8)));
        } catch (CertificateException e) {
            // The checked exception is wrapped into an unchecked one, so callers need no throws
            // clause.
            throw new IllegalStateException("Invalid SAML2 identity provider certificate", e);
        }
    }
}

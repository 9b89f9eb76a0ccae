/*
 * Data holder for a named group of certificate files. Each CertificateFile has a FileKind (CA
 * certificate, certificate or private key), a subject, an issuer and an expiry time.
 */
package com.veldevel.ocp.core.model.ob;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class CertificateGroup {

    private Long id;

    private String name;

    private String description;

    private List<CertificateFile> files;

    private OffsetDateTime createTime;

    public enum FileKind {
        CA_CERTIFICATE,
        CERTIFICATE,
        PRIVATE_KEY
    }

    @Data
    public static class CertificateFile {

        private String name;

        private FileKind kind;

        private String subject;

        private String issuer;

        private OffsetDateTime expireTime;
    }
}

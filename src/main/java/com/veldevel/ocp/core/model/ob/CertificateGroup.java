package com.veldevel.ocp.core.model.ob;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * A certificate group as shown: its name and its files' names, kinds and certificate facts; never the
 * content of a private key.
 */
@Data
public class CertificateGroup {

    private Long id;

    private String name;

    private String description;

    private List<CertificateFile> files;

    private OffsetDateTime createTime;

    /**
     * What an uploaded file holds: a CA certificate (basic constraints allow signing), another
     * certificate (e.g. a server's) or a PEM private key.
     */
    public enum FileKind {
        CA_CERTIFICATE,
        CERTIFICATE,
        PRIVATE_KEY
    }

    /**
     * One file of the group; subject, issuer and expireTime are those of its (first) certificate, null
     * for a private key.
     */
    @Data
    public static class CertificateFile {

        private String name;

        private FileKind kind;

        private String subject;

        private String issuer;

        private OffsetDateTime expireTime;
    }
}

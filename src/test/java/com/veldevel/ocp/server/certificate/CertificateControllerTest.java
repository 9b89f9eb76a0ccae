/*
 * Builds RSA key pairs, a self-signed CA and a server certificate signed by it with Bouncy Castle,
 * turns them into PEM text and uploads them as multipart parts named "files" to the certificates
 * API. One test takes a group through creation, listing, download of the CA bundle, a duplicate
 * upload, deletion and repeated deletion. Another sends a plain text file. group, keyPair,
 * certificate and pem are public static so that other tests can upload groups and compare keys.
 */
package com.veldevel.ocp.server.certificate;

import com.veldevel.ocp.server.OcpTestBase;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

/** Certificate groups: upload, list, download the CA bundle, delete; bad files. */
public class CertificateControllerTest extends OcpTestBase {

    @Test
    void groupIsCreatedListedDownloadedAndDeleted() throws Exception {
        KeyPair caKey = keyPair();
        String name = "group-" + UUID.randomUUID();
        // The files are expected in upload order: CA, then the server certificate issued by CN=CA,
        // then the key.
        long id = id(call(group(name, caKey, keyPair())).andExpect(data("files[0].kind", "CA_CERTIFICATE"))
                .andExpect(data("files[1].kind", "CERTIFICATE")).andExpect(data("files[1].issuer", "CN=CA"))
                .andExpect(data("files[2].kind", "PRIVATE_KEY")), "$.data.id");

        // The group just created is expected first in the list.
        call(get("/api/v2/certificates")).andExpect(data("contents[0].name", name));
        // The bundle is a ZIP named ca.zip.
        byte[] zip = call(get("/api/v2/certificates/" + id + "/download"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"ca.zip\""))
                .andReturn().getResponse().getContentAsByteArray();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // Only the CA comes back; the server certificate and key are left out of the bundle.
        assertEquals(List.of("ca.pem"), entries);

        // A second upload under a name already in use is refused, even with only the CA.
        call(upload(name, file("ca.pem", certificate("CN=CA", caKey, "CN=CA", caKey, true)))).andExpect(CONFLICT);
        call(delete("/api/v2/certificates/" + id)).andExpect(OK);
        // After deletion, both the download and a second delete report not found.
        call(get("/api/v2/certificates/" + id + "/download")).andExpect(NOT_FOUND);
        call(delete("/api/v2/certificates/" + id)).andExpect(NOT_FOUND);
    }

    @Test
    void fileThatIsNoCertificateNorKeyIsRefused() throws Exception {
        call(upload("bad-" + UUID.randomUUID(), file("notes.txt", "hello"))).andExpect(BAD_REQUEST)
                .andExpect(error("CERTIFICATE_FILE_INVALID"));
    }

    /** The upload of a group: a CA, the certificate that it signs for the server key, and that key. */
    public static MockMultipartHttpServletRequestBuilder group(String name, KeyPair ca, KeyPair server)
            throws Exception {
        // The CA is self-signed, with subject and issuer CN=CA and its own key. The server
        // certificate carries the server's public key and is signed with the CA key.
        return upload(name, file("ca.pem", certificate("CN=CA", ca, "CN=CA", ca, true)),
                file("server.pem", certificate("CN=server", server, "CN=CA", ca, false)),
                file("server.key", pem(server.getPrivate())));
    }

    private static MockMultipartHttpServletRequestBuilder upload(String name, MockMultipartFile... files) {
        MockMultipartHttpServletRequestBuilder request = multipart("/api/v2/certificates");
        // Every file goes in under the same part name, "files", followed by the group name as a
        // parameter.
        for (MockMultipartFile file : files) {
            request.file(file);
        }
        request.param("name", name);
        return request;
    }

    private static MockMultipartFile file(String name, String content) {
        return new MockMultipartFile("files", name, "application/octet-stream",
                content.getBytes(StandardCharsets.UTF_8));
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA; each call returns a new pair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String certificate(String subject, KeyPair subjectKey, String issuer, KeyPair issuerKey,
            boolean ca) throws Exception {
        // The current time is both the serial number and the start of validity, so two
        // certificates made in the same millisecond share a serial.
        long now = System.currentTimeMillis();
        // Valid for 86,400,000 ms, that is 24 hours, from now.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now), new Date(now + 86_400_000L), new X500Name(subject),
                subjectKey.getPublic());
        // basicConstraints is marked critical, and its CA flag comes from ca.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // Signed with the issuer's private key using SHA256withRSA.
        return pem(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())));
    }

    public static String pem(Object object) throws Exception {
        StringWriter writer = new StringWriter();
        // Closing the PEM writer flushes it into the StringWriter, so the text is read only after
        // the try block.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }
}

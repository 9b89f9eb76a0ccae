package com.veldevel.ocp.server.certificate;

import com.jayway.jsonpath.JsonPath;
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
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

/** Certificate groups: upload, list, download the CA bundle, delete; bad files. */
public class CertificateControllerTest extends OcpTestBase {

    @Test
    void groupIsCreatedListedDownloadedAndDeleted() throws Exception {
        MockHttpSession admin = adminSession();
        KeyPair caKey = keyPair();
        KeyPair serverKey = keyPair();
        String name = "group-" + UUID.randomUUID();
        String json = text(mvc.perform(upload(name, admin,
                        file("ca.pem", certificate("CN=Test CA", caKey, "CN=Test CA", caKey, true)),
                        file("server.pem", certificate("CN=proxy", serverKey, "CN=Test CA", caKey, false)),
                        file("server.key", pem(serverKey.getPrivate())))).andExpect(OK)
                .andExpect(data("files[0].kind", "CA_CERTIFICATE")).andExpect(data("files[1].kind", "CERTIFICATE"))
                .andExpect(data("files[1].issuer", "CN=Test CA")).andExpect(data("files[2].kind", "PRIVATE_KEY")));
        long id = ((Number) JsonPath.read(json, "$.data.id")).longValue();

        mvc.perform(get("/api/v2/certificates").session(admin)).andExpect(OK).andExpect(data("contents[0].name", name));
        byte[] zip = mvc.perform(get("/api/v2/certificates/" + id + "/download").session(admin)).andExpect(OK)
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"ca.zip\""))
                .andReturn().getResponse().getContentAsByteArray();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertEquals(List.of("ca.pem"), entries);

        mvc.perform(upload(name, admin, file("ca.pem", certificate("CN=CA", caKey, "CN=CA", caKey, true))))
                .andExpect(CONFLICT);
        mvc.perform(delete("/api/v2/certificates/" + id).session(admin)).andExpect(OK);
        mvc.perform(get("/api/v2/certificates/" + id + "/download").session(admin)).andExpect(NOT_FOUND);
        mvc.perform(delete("/api/v2/certificates/" + id).session(admin)).andExpect(NOT_FOUND);
    }

    @Test
    void fileThatIsNoCertificateNorKeyIsRefused() throws Exception {
        mvc.perform(upload("bad-" + UUID.randomUUID(), adminSession(), file("notes.txt", "hello")))
                .andExpect(BAD_REQUEST).andExpect(error("CERTIFICATE_FILE_INVALID"));
    }

    private MockMultipartHttpServletRequestBuilder upload(String name, MockHttpSession session,
            MockMultipartFile... files) {
        MockMultipartHttpServletRequestBuilder request = multipart("/api/v2/certificates");
        for (MockMultipartFile file : files) {
            request.file(file);
        }
        request.param("name", name).session(session);
        return request;
    }

    private static MockMultipartFile file(String name, String content) {
        return new MockMultipartFile("files", name, "application/octet-stream",
                content.getBytes(StandardCharsets.UTF_8));
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String certificate(String subject, KeyPair subjectKey, String issuer, KeyPair issuerKey,
            boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now), new Date(now + 86_400_000L), new X500Name(subject),
                subjectKey.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return pem(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())));
    }

    public static String pem(Object object) throws Exception {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }
}

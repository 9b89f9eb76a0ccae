/*
 * Stores certificate groups in the metadb and reads them back. createCertificateGroup classifies
 * every upload through toEntity before anything is saved, so one bad file stops the whole group;
 * the group row is saved first to get the id each file row then points to. Private keys are stored
 * encrypted through CredentialService, and only getFileContents decrypts them. Delete, download
 * and file reads all start with getGroup, so an unknown id fails before any file is touched.
 */
package com.veldevel.ocp.obops.certificate;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileRepository;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupRepository;
import com.veldevel.ocp.core.model.ob.CertificateGroup;
import com.veldevel.ocp.core.model.ob.CertificateGroup.CertificateFile;
import com.veldevel.ocp.core.model.ob.CertificateGroup.FileKind;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.common.param.CreateCertificateGroupParam;
import com.veldevel.ocp.service.credential.CredentialService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class CertificateServiceImpl implements CertificateService {

    @Autowired
    private CertificateGroupRepository certificateGroupRepository;

    @Autowired
    private CertificateFileRepository certificateFileRepository;

    @Autowired
    private CredentialService credentialService;

    @Override
    @Transactional
    public CertificateGroup createCertificateGroup(List<MultipartFile> files, CreateCertificateGroupParam param) {
        // Checked before any upload is read, so a taken name fails with
        // CERTIFICATE_GROUP_NAME_EXISTS at no parsing cost.
        if (certificateGroupRepository.existsByName(param.getName())) {
            throw new OcpException(ErrorCodes.CERTIFICATE_GROUP_NAME_EXISTS, param.getName());
        }
        // Compares the count of distinct original names with the list size. Uploads a.pem, a.pem
        // and b.pem give 2 against 3 and are refused.
        ExceptionUtils.illegalArgs(files.stream().map(MultipartFile::getOriginalFilename).distinct().count()
                == files.size(), "the files of a certificate group need distinct names");
        List<CertificateFileEntity> entities = new ArrayList<>();
        // Every file is parsed before the group is saved. A file that is neither a certificate nor
        // a key throws here, and because this runs inside the transaction nothing is written.
        for (MultipartFile file : files) {
            entities.add(toEntity(file));
        }
        CertificateGroupEntity group = new CertificateGroupEntity();
        group.setName(param.getName());
        group.setDescription(param.getDescription());
        group.setCreateTime(OffsetDateTime.now());
        // Reassigned to the saved instance so that its generated id can be set on each file row
        // below.
        group = certificateGroupRepository.save(group);
        for (CertificateFileEntity entity : entities) {
            entity.setGroupId(group.getId());
        }
        certificateFileRepository.saveAll(entities);
        // Logs only names and kinds, never file content.
        log.info("created certificate group {} with files {}", group.getName(),
                entities.stream().map(e -> e.getName() + " (" + e.getKind() + ")").toList());
        // toModel reads the just-saved files back through the repository to build the returned
        // group.
        return toModel(group);
    }

    @Override
    public Page<CertificateGroup> listCertificateGroups(Pageable pageable) {
        // Each group on the page costs one more query, run by toModel, to load its files.
        return certificateGroupRepository.findAll(pageable).map(this::toModel);
    }

    @Override
    @Transactional
    public void deleteCertificateGroup(Long id) {
        // An unknown id fails here before anything is deleted. File rows go first, then the group
        // row, inside one transaction.
        CertificateGroupEntity group = getGroup(id);
        certificateFileRepository.deleteByGroupId(id);
        certificateGroupRepository.delete(group);
        log.info("deleted certificate group {}", group.getName());
    }

    @Override
    public Resource downloadCertificate(Long id) {
        // An unknown id fails with not-found. A group with no CA certificate still yields a valid,
        // empty zip.
        getGroup(id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip is built wholly in memory. Closing it at the end of try-with-resources writes
        // the zip's closing records before the bytes are taken at the return.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (CertificateFileEntity file : certificateFileRepository.findByGroupIdOrderById(id)) {
                // Plain certificates and private keys are skipped, so no private key enters the
                // zip. Entries keep the stored base names, in id order.
                if (file.getKind() == FileKind.CA_CERTIFICATE) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(file.getContent());
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            // Wrapped unchecked because the interface method declares no IOException.
            throw new UncheckedIOException(e);
        }
        return new ByteArrayResource(bytes.toByteArray());
    }

    @Override
    public Map<FileKind, byte[]> getFileContents(Long id) {
        getGroup(id);
        // The map's keys iterate in FileKind declaration order.
        Map<FileKind, byte[]> contents = new EnumMap<>(FileKind.class);
        for (CertificateFileEntity file : certificateFileRepository.findByGroupIdOrderById(id)) {
            // putIfAbsent keeps the first file of each kind in id order, so a group with two CA
            // certificates returns only the one with the lower id. Only a private key is
            // decrypted: its stored bytes are the UTF-8 text that encrypt returned, turned back
            // into the PEM text and then into bytes.
            contents.putIfAbsent(file.getKind(), file.getKind() != FileKind.PRIVATE_KEY ? file.getContent()
                    : credentialService.decrypt(new String(file.getContent(), StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8));
        }
        return contents;
    }

    /**
     * Shared lookup: an unknown id raises NotFoundException with CERTIFICATE_GROUP_NOT_FOUND and
     * the id.
     */
    private CertificateGroupEntity getGroup(Long id) {
        return certificateGroupRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.CERTIFICATE_GROUP_NOT_FOUND, id));
    }

    /** The file as a certificate or, failing that, a PEM private key; anything else is refused. */
    private CertificateFileEntity toEntity(MultipartFile file) {
        CertificateFileEntity entity = new CertificateFileEntity();
        // the base name only, so that no zip entry made of it points outside the folder it unpacks to
        entity.setName(StringUtils.getFilename(file.getOriginalFilename()));
        byte[] content;
        try {
            // The upload is read whole into memory. A read failure surfaces unchecked and ends the
            // create.
            content = file.getBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            // X.509 is tried first. generateCertificate reads the first certificate in the bytes,
            // DER or PEM, and throws CertificateException on anything it cannot parse.
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(content));
            // getBasicConstraints gives -1 for a non-CA certificate and the path length limit (0
            // or more) for a CA, so a CA with limit 0 still counts as CA_CERTIFICATE.
            entity.setKind(certificate.getBasicConstraints() >= 0 ? FileKind.CA_CERTIFICATE : FileKind.CERTIFICATE);
            entity.setSubject(certificate.getSubjectX500Principal().getName());
            entity.setIssuer(certificate.getIssuerX500Principal().getName());
            // The expiry instant is expressed at the server's default zone offset. The instant
            // itself does not change.
            entity.setExpireTime(OffsetDateTime.ofInstant(certificate.getNotAfter().toInstant(),
                    ZoneId.systemDefault()));
            // Certificates are stored as uploaded, without encryption.
            entity.setContent(content);
            return entity;
        } catch (CertificateException e) {
            // Logged only at debug level because the file may still be a key, which is tried next.
            log.debug("{} is no certificate: {}", entity.getName(), e.getMessage());
        }
        String text = new String(content, StandardCharsets.UTF_8);
        // A file that parses as neither refuses the whole group. The exception thrown is the
        // project's IllegalArgumentException, imported in place of java.lang's, carrying
        // CERTIFICATE_FILE_INVALID and the base name.
        if (!isPrivateKey(text)) {
            throw new IllegalArgumentException(ErrorCodes.CERTIFICATE_FILE_INVALID, entity.getName());
        }
        entity.setKind(FileKind.PRIVATE_KEY);
        // Only the encrypted text is stored, as UTF-8 bytes. getFileContents reverses this.
        entity.setContent(credentialService.encrypt(text).getBytes(StandardCharsets.UTF_8));
        return entity;
    }

    /**
     * Looks only at the first PEM object, so a file whose first block is a key passes. It accepts
     * unencrypted PKCS#8, traditional key pairs such as BEGIN RSA PRIVATE KEY, and both encrypted
     * forms. A certificate or public-key block, or text with no PEM block (readObject then returns
     * null), gives false.
     */
    private static boolean isPrivateKey(String text) {
        try (PEMParser parser = new PEMParser(new StringReader(text))) {
            Object pem = parser.readObject();
            return pem instanceof PrivateKeyInfo || pem instanceof PEMKeyPair || pem instanceof PEMEncryptedKeyPair
                    || pem instanceof PKCS8EncryptedPrivateKeyInfo;
        } catch (IOException e) {
            // A malformed PEM block counts as no key, so the caller raises its own invalid-file
            // error.
            return false;
        }
    }

    /**
     * Copies the group's fields with Beans.copy, then loads its files in id order and copies each
     * one into the model.
     */
    private CertificateGroup toModel(CertificateGroupEntity entity) {
        CertificateGroup group = copy(entity, new CertificateGroup());
        group.setFiles(certificateFileRepository.findByGroupIdOrderById(entity.getId()).stream()
                .map(file -> copy(file, new CertificateFile())).toList());
        return group;
    }
}

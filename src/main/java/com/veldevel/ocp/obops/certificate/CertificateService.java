package com.veldevel.ocp.obops.certificate;

import com.veldevel.ocp.core.model.ob.CertificateGroup;
import com.veldevel.ocp.core.model.ob.CertificateGroup.FileKind;
import com.veldevel.ocp.obops.common.param.CreateCertificateGroupParam;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

/** Certificate groups kept in the metadb: a CA certificate, and the certificate and key a proxy's SSL uses. */
public interface CertificateService {

    /** Keeps the group with its files; each file must be an X.509 certificate or a PEM private key. */
    CertificateGroup createCertificateGroup(List<MultipartFile> files, CreateCertificateGroupParam param);

    /**
     * Each group comes with its files, which costs one file query per group on the page.
     */
    Page<CertificateGroup> listCertificateGroups(Pageable pageable);

    /**
     * Removes the group's files along with it; an unknown id throws NotFoundException.
     */
    void deleteCertificateGroup(Long id);

    /** A zip of the group's CA certificate files under their uploaded names. */
    Resource downloadCertificate(Long id);

    /** The content of the group's files by kind, the private key decrypted. */
    Map<FileKind, byte[]> getFileContents(Long id);
}

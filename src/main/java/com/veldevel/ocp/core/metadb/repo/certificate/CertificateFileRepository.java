/*
 * Lists the files of a certificate group in ascending id order, finds files of one FileKind across
 * groups, and deletes all files of a group.
 */
package com.veldevel.ocp.core.metadb.repo.certificate;

import com.veldevel.ocp.core.model.ob.CertificateGroup.FileKind;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data JPA derives each query from the method name, so renaming a method or the groupId and
 * kind fields breaks them.
 */
public interface CertificateFileRepository extends JpaRepository<CertificateFileEntity, Long> {

    List<CertificateFileEntity> findByGroupIdOrderById(Long groupId);

    List<CertificateFileEntity> findByKind(FileKind kind);

    /**
     * A derived delete loads the matching rows and removes them one at a time, so it must run
     * inside a caller's transaction.
     */
    void deleteByGroupId(Long groupId);
}

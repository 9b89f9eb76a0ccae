/*
 * Lookups by method signature: whether any row exists, and the row only when it is enabled.
 */
package com.veldevel.ocp.core.metadb.repo.audit;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuditEventMetaRepository extends JpaRepository<AuditEventMetaEntity, Long> {

    boolean existsByMethodSignature(String methodSignature);

    Optional<AuditEventMetaEntity> findByMethodSignatureAndEnabledTrue(String methodSignature);
}

/*
 * Repository for KMS master keys, keyed by the String keyId rather than a generated number.
 */
package com.veldevel.ocp.core.metadb.repo.kms;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KmsMasterKeyRepository extends JpaRepository<KmsMasterKeyEntity, String> {
}

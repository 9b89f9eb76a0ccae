/*
 * Plain CRUD repository for restore drills, with no extra queries.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BackupSamplingInspectRepository extends JpaRepository<BackupSamplingInspectEntity, Long> {
}

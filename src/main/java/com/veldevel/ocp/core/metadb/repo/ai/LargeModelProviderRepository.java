/*
 * Plain CRUD repository for model providers, with no extra queries.
 */
package com.veldevel.ocp.core.metadb.repo.ai;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LargeModelProviderRepository extends JpaRepository<LargeModelProviderEntity, Long> {
}

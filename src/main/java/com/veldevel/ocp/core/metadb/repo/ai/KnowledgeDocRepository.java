/*
 * Derived queries on knowledge documents: by name within a knowledge base, by id only within its
 * knowledge base, and every document embedded with a given model.
 */
package com.veldevel.ocp.core.metadb.repo.ai;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KnowledgeDocRepository extends JpaRepository<KnowledgeDocEntity, Long> {

    Optional<KnowledgeDocEntity> findByKnowledgeIdAndName(Long knowledgeId, String name);

    Optional<KnowledgeDocEntity> findByIdAndKnowledgeId(Long id, Long knowledgeId);

    List<KnowledgeDocEntity> findByEmbeddingModelId(Long embeddingModelId);
}

/*
 * Spring Data repository of knowledge chunks that loads the chunks of several documents in one
 * query and deletes a document's chunks in its own transaction.
 */
package com.veldevel.ocp.core.metadb.repo.ai;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface KnowledgeChunkRepository extends JpaRepository<KnowledgeChunkEntity, Long> {

    List<KnowledgeChunkEntity> findByDocIdIn(Collection<Long> docIds);

    @Transactional
    void deleteByDocId(Long docId);
}

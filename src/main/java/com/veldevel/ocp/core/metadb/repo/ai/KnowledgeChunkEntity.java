package com.veldevel.ocp.core.metadb.repo.ai;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** A piece of a knowledge document and its embedding vector (a JSON array), which the retrieval compares. */
@Data
@Entity
@Table(name = "ai_knowledge_chunk")
public class KnowledgeChunkEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Points at KnowledgeDocEntity.id; KnowledgeChunkRepository.deleteByDocId drops all of a doc's
     * chunks.
     */
    @Column(nullable = false)
    private Long docId;

    @Column(columnDefinition = "text")
    private String content;

    /**
     * The vector is kept as JSON text, in a mediumtext column larger than content's text column.
     */
    @Column(columnDefinition = "mediumtext")
    private String embedding;
}

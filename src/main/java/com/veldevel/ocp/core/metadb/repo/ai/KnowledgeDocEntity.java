package com.veldevel.ocp.core.metadb.repo.ai;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** A document of a knowledge base, with its text; embeddingModelId names the model its chunks were embedded with. */
@Data
@Entity
@Table(name = "ai_knowledge_doc")
public class KnowledgeDocEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long knowledgeId;

    /**
     * At most 256 characters; findByKnowledgeIdAndName expects each name once per knowledge base.
     */
    @Column(nullable = false, length = 256)
    private String name;

    @Column(columnDefinition = "mediumtext")
    private String content;

    /**
     * Nullable; findByEmbeddingModelId lists the docs whose chunks came from a given model.
     */
    private Long embeddingModelId;
}

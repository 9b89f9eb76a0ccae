package com.veldevel.ocp.core.property;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the AI assistant: how many knowledge documents are split and embedded at once, and
 * how many wait.
 */
@Getter
@Component
public class AiPropertyManager {

    @Value("${ocp.ai.knowledge-doc.upload.concurrency:4}")
    private Integer knowledgeDocUploadConcurrency;

    @Value("${ocp.ai.knowledge-doc.upload.queue-capacity:100}")
    private Integer knowledgeDocUploadQueueCapacity;

    @Value("${ocp.ai.knowledge-doc.embedding.concurrency:2}")
    private Integer knowledgeDocEmbeddingConcurrency;

    @Value("${ocp.ai.knowledge-doc.embedding.queue-capacity:100}")
    private Integer knowledgeDocEmbeddingQueueCapacity;
}

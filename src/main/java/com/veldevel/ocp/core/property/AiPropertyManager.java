/*
 * Holds the AI settings. Upload and embedding concurrency and queue sizes are injected once at
 * bean creation, with defaults of 4, 100, 2 and 100; the session keep time is read live.
 */
package com.veldevel.ocp.core.property;

import lombok.AccessLevel;
import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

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

    /**
     * No getter is generated for the environment, so it stays internal.
     */
    @Getter(AccessLevel.NONE)
    @Autowired
    private Environment environment;

    /** Read from the environment at each call, so that a refreshed value is seen at once. */
    public int getSessionPreserveDays() {
        // Falls back to 30 when the key is unset; a value that cannot convert to Integer makes the
        // conversion throw.
        return environment.getProperty("ocp.ai.assistant.session.preserve.days", Integer.class, 30);
    }
}

package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.RetrieveDocResult;
import com.veldevel.ocp.ai.model.param.RetrieveDocQueryParam;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity;

import org.springframework.core.io.Resource;

/** The knowledge documents of the AI assistant, embedded with the system embedding model, and their retrieval. */
public interface AiAssistantKnowledgeService {

    /**
     * The document must belong to that knowledge, or it is not found.
     */
    Resource downloadKnowledgeDoc(Long knowledgeId, Long docId);

    /**
     * The pieces are ranked by similarity to the question, closest first.
     */
    RetrieveDocResult retrieveDoc(RetrieveDocQueryParam param);

    void uploadAndEmbedSystemKnowledgeDoc();

    /** Saves the system knowledge documents and embeds them with the model, before it returns. */
    void embedSystemKnowledge(LargeModelEntity embeddingModel);
}

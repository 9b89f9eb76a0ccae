/*
 * Ids of the chat model and the embedding model to set.
 */
package com.veldevel.ocp.ai.model.param;

import lombok.Data;

@Data
public class SetSystemModelParam {

    private Long chatModelId;

    private Long embeddingModelId;
}

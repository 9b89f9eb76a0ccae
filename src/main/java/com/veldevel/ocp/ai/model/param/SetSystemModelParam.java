package com.veldevel.ocp.ai.model.param;

import lombok.Data;

/**
 * The models the assistant is to use; a null one keeps the model in effect for its type.
 */
@Data
public class SetSystemModelParam {

    private Long chatModelId;

    private Long embeddingModelId;
}

/*
 * Builder-made filter for listing large models by their type.
 */
package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.ModelType;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryLargeModelParam {

    private ModelType type;
}

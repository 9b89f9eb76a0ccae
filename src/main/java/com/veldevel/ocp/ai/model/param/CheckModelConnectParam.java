/*
 * Connection details for checking a model: base URL, API key, model name and type.
 */
package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.ModelType;

import lombok.Data;

@Data
public class CheckModelConnectParam {

    private String baseUrl;

    private String apiKey;

    private String name;

    private ModelType type;
}

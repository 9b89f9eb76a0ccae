package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.ModelType;

import lombok.Data;

/**
 * A model to try before it is saved: its provider's base URL and key, its name and type.
 */
@Data
public class CheckModelConnectParam {

    private String baseUrl;

    private String apiKey;

    private String name;

    private ModelType type;
}

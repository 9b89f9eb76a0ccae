/*
 * Input for adding a model provider by name, base URL and API key, with a list of models, each
 * given by name and type.
 */
package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.ModelType;

import java.util.List;

import lombok.Data;

@Data
public class CreateLargeModelParam {

    private String providerName;

    private String baseUrl;

    private String apiKey;

    private List<Model> models;

    @Data
    public static class Model {

        private String name;

        private ModelType type;
    }
}

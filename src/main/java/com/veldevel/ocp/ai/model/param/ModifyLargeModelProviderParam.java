/*
 * New name, base URL and API key for a model provider.
 */
package com.veldevel.ocp.ai.model.param;

import lombok.Data;

@Data
public class ModifyLargeModelProviderParam {

    private String name;

    private String baseUrl;

    private String apiKey;
}

package com.veldevel.ocp.ai.model.param;

import lombok.Data;

/**
 * The provider's values to change; a null one stays.
 */
@Data
public class ModifyLargeModelProviderParam {

    private String name;

    private String baseUrl;

    private String apiKey;
}

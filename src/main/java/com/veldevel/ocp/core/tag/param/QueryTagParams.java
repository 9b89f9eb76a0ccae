package com.veldevel.ocp.core.tag.param;

import lombok.Builder;
import lombok.Data;

/**
 * Tag list filter: keyword matches key or value; includeRefs asks for the bound resources.
 */
@Data
@Builder
public class QueryTagParams {

    private String keyword;
    private Boolean includeRefs;
}

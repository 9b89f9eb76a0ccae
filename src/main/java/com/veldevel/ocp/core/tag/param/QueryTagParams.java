package com.veldevel.ocp.core.tag.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryTagParams {

    private String keyword;
    /**
     * TRUE adds bound resources to each tag; null counts as false.
     */
    private Boolean includeRefs;
}

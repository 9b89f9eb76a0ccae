package com.veldevel.ocp.core.tag.param;

import lombok.Data;

/**
 * A bind or unbind of one tag by id, for a resource given separately.
 */
@Data
public class ResourceTagRequest {

    private Long tagId;
    private TagResourcesRequest.Operation operation;
}

package com.veldevel.ocp.core.tag.param;

import lombok.Data;

/**
 * Binds (or unbinds) the resource at hand to the tag with this id; a missing operation means BIND.
 */
@Data
public class ResourceTagRequest {

    private Long tagId;
    private TagResourcesRequest.Operation operation;
}

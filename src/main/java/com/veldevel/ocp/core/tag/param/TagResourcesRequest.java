package com.veldevel.ocp.core.tag.param;

import java.util.List;

import lombok.Data;

@Data
public class TagResourcesRequest {

    /**
     * Read only when the tag is looked up by key and value; tagResources ignores them.
     */
    private String key;
    private String value;
    private String resourceType;
    private List<Long> resourceIds;
    private Operation operation;

    public enum Operation {
        BIND,
        UNBIND
    }
}

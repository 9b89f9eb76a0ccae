package com.veldevel.ocp.core.tag.param;

import java.util.List;

import lombok.Data;

/**
 * Binds (or unbinds) resources of one type to a tag. key and value name the tag only where the
 * tag is not given by id (create-and-tag); a missing operation means BIND.
 */
@Data
public class TagResourcesRequest {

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

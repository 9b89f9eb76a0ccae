package com.veldevel.ocp.core.tag.model;

import java.util.List;

import lombok.Data;

@Data
public class Tag {

    private Long id;
    private String key;
    private String value;
    private String description;
    /**
     * Filled only by the service calls that read bindings.
     */
    private List<TagResource> resources;
}

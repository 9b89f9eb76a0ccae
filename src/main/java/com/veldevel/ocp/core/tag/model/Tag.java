package com.veldevel.ocp.core.tag.model;

import java.util.List;

import lombok.Data;

/**
 * A tag; resources holds the bound resources when the caller asked for them, else it is null.
 */
@Data
public class Tag {

    private Long id;
    private String key;
    private String value;
    private String description;
    private List<TagResource> resources;
}

package com.veldevel.ocp.core.tag.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One bound resource, identified by its type and id together.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagResource {

    private String resourceType;
    private Long resourceId;
}

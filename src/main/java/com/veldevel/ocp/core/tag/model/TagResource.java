package com.veldevel.ocp.core.tag.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource bound to a tag: its type (e.g. OB_CLUSTER, HOST) and id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagResource {

    private String resourceType;
    private Long resourceId;
}

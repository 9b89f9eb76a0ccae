/*
 * Data holder for a region: id, name, description and create and update times.
 */
package com.veldevel.ocp.core.model.host;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class Region {

    private Long id;
    private String name;
    private String description;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}

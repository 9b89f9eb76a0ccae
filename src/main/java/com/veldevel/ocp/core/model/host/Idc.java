/*
 * Data holder for an IDC, with the id and name of its region and an azone flag.
 */
package com.veldevel.ocp.core.model.host;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class Idc {

    private Long id;
    private String name;
    private String description;
    private Long regionId;
    private String regionName;
    private Boolean azone;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}

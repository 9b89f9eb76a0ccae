/*
 * Data holder for an LB instance: its cluster and LB service ids, name, lbInstanceId and a
 * free-form config map.
 */
package com.veldevel.ocp.core.model.obproxy;

import java.util.Map;

import lombok.Data;

@Data
public class LBInstance {

    private Long id;
    private Long clusterId;
    private Long lbServiceId;
    private String name;
    private String lbInstanceId;
    private Map<String, Object> config;
}

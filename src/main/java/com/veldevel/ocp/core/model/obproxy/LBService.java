/*
 * Data holder for an LB service: name, factory name and a free-form config map.
 */
package com.veldevel.ocp.core.model.obproxy;

import java.util.Map;

import lombok.Data;

@Data
public class LBService {

    private Long id;
    private String name;
    private String factoryName;
    private Map<String, Object> config;
}

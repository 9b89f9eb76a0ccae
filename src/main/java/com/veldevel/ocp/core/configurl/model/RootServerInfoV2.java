/*
 * Root-service record of one cluster: its name, id and region, and its read-write and read-only
 * server lists as untyped JSON objects; Jackson names the fields in upper camel case.
 */
package com.veldevel.ocp.core.configurl.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class RootServerInfoV2 {

    private String obCluster;

    private Long obClusterId;

    private String obRegion;

    private Long obRegionId;

    private List<Map<String, Object>> rsList;

    private List<Map<String, Object>> readonlyRsList;
}

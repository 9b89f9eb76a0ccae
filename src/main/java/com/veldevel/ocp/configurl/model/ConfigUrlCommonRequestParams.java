/*
 * Holds the cluster name, id and version of a config-URL request, folding region-style parameters
 * into the cluster ones.
 */
package com.veldevel.ocp.configurl.model;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
public class ConfigUrlCommonRequestParams {

    private String obCluster;

    private Long obClusterId;

    private Integer version;

    public static ConfigUrlCommonRequestParams fromParams(String obRegion, Long obRegionId, String obCluster,
            Long obClusterId, Integer version) {
        // Cluster values win: a blank obCluster falls back to obRegion and a null obClusterId to
        // obRegionId, so ("r1", 5, " ", null, 2) gives ("r1", 5, 2).
        return new ConfigUrlCommonRequestParams(StringUtils.defaultIfBlank(obCluster, obRegion),
                ObjectUtils.firstNonNull(obClusterId, obRegionId), version);
    }
}

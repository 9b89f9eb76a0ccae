package com.veldevel.ocp.configurl.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Service names to look up behind a proxy cluster (all proxy clusters when null).
 */
@Data
@AllArgsConstructor
public class GetServiceNameInfoParam {

    private String obproxyClusterName;

    private List<String> serviceNames;
}

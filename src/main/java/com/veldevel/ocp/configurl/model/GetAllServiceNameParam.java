package com.veldevel.ocp.configurl.model;

import lombok.Builder;
import lombok.Data;

/**
 * The proxy cluster whose service names are listed (all when null).
 */
@Data
@Builder
public class GetAllServiceNameParam {

    private String obproxyClusterName;
}

/*
 * Builder-made query for service names, filtered by proxy cluster name.
 */
package com.veldevel.ocp.configurl.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GetAllServiceNameParam {

    private String obproxyClusterName;
}

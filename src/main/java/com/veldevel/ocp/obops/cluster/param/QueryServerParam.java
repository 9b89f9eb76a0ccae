/*
 * Server filters by zone, region and IDC name.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryServerParam {

    private String zoneName;

    private String regionName;

    private String idcName;
}

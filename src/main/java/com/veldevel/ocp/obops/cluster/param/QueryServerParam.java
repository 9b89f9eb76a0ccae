package com.veldevel.ocp.obops.cluster.param;

import lombok.Builder;
import lombok.Data;

/**
 * Server filters by their zone, its region and its IDC; a null filter matches every server.
 */
@Data
@Builder
public class QueryServerParam {

    private String zoneName;

    private String regionName;

    private String idcName;
}

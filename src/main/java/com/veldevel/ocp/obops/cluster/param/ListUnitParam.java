/*
 * Filters for listing units by tenant, server address and port, or unit ids.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ListUnitParam {

    private Long tenantId;

    private String serverIp;

    private Integer serverPort;

    private List<Long> obUnitIdList;
}

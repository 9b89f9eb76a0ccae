package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/** Unit filters (tenantId in the metadb); null (or empty) ones match every unit. */
@Data
@Builder
public class ListUnitParam {

    private Long tenantId;

    private String serverIp;

    private Integer serverPort;

    private List<Long> obUnitIdList;
}

/*
 * Built with Lombok's builder; name matches as a substring, typeList by membership, and clusterId
 * caps sizes at the smallest server's capacity.
 */
package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.core.constant.ob.tenant.UnitSpecType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/** Unit spec filters, null ones match all. */
@Data
@Builder
public class QueryUnitSpecParam {

    private String name;

    private List<UnitSpecType> typeList;

    private Long clusterId;

    private String storageArchitecture;
}

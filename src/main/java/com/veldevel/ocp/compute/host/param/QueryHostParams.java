/*
 * Carries the filter values of a host query as a Lombok data object filled through its builder;
 * each field is its own criterion, and any field the builder is not given stays null.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryHostParams {

    private List<HostStatus> statusList;
    private String keyword;
    private List<HostServiceType> includedServiceTypes;
    private List<HostServiceType> excludedServiceTypes;
    private List<Long> idcIdList;
    private List<HostKind> kindList;
    private List<Long> tagIdList;
    private List<Long> hostTypeIdList;
    private List<Long> regionIdList;
    /** Services as TYPE:id, e.g. OB_SERVER:3. */
    private List<String> serviceTypeAndIdList;
}

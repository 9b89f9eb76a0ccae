package com.veldevel.ocp.obops.parameter.model.cluster;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A parameter of a cluster with its value on each server. */
@Data
@EqualsAndHashCode(callSuper = true)
public class ClusterParameter extends ClusterParameterInfo {

    /**
     * One entry per row. Values read from a host agent never have a tenant.
     */
    private List<Value> values;

    /**
     * A server's value, or, with tenantName set, a tenant's value on that server.
     */
    @Data
    public static class Value {
        private String svrIp;
        private Integer svrPort;
        private String tenantName;
        private String value;
    }
}

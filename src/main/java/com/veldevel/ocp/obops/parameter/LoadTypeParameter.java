/*
 * Holds a load type with, for each parameter the switch touches, its name, the value it has now
 * and the value it would get.
 */
package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.constant.ob.LoadType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** What switching a cluster to the load type changes. */
@Data
public class LoadTypeParameter {

    private LoadType loadType;
    private List<Change> parameters;

    @Data
    @AllArgsConstructor
    public static class Change {
        private String name;
        private String currentValue;
        private String value;
    }
}

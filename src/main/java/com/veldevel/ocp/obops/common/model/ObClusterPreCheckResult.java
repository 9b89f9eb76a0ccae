/*
 * Outcome of a cluster pre-check: the overall passed flag, and each item's name, result and
 * reason.
 */
package com.veldevel.ocp.obops.common.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class ObClusterPreCheckResult {

    private Long clusterId;

    private boolean passed;

    /**
     * Starts as an empty list, so items can be added without a null check.
     */
    private List<CheckItem> items = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CheckItem {

        private String name;

        private boolean passed;

        private String reason;
    }
}

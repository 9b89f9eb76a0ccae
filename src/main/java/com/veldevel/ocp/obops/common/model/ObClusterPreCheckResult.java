package com.veldevel.ocp.obops.common.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether an operation between primary and standby may run (passed), and each check with why it failed.
 */
@Data
public class ObClusterPreCheckResult {

    private Long clusterId;

    private boolean passed;

    private List<CheckItem> items = new ArrayList<>();

    /**
     * One check: what it checked, and the reason when it failed.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CheckItem {

        private String name;

        private boolean passed;

        private String reason;
    }
}

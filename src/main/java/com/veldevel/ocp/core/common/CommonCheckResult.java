/*
 * Outcome of a check: whether it passed, and the reasons it failed.
 */
package com.veldevel.ocp.core.common;

import java.util.List;

import lombok.Data;

@Data
public class CommonCheckResult {

    private Boolean passed;

    private List<String> failedReasons;
}

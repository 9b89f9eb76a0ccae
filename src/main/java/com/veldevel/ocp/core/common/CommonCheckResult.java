package com.veldevel.ocp.core.common;

import java.util.List;

import lombok.Data;

/** The outcome of a check: passed, or the reasons it failed. */
@Data
public class CommonCheckResult {

    private Boolean passed;

    private List<String> failedReasons;
}

/*
 * Result of a link check: a pass flag, a failure reason, and the obproxy clusters of type T.
 */
package com.veldevel.ocp.core.model.obproxy;

import java.util.List;

import lombok.Data;

@Data
public class CheckObLinkResult<T> {

    private Boolean passed;

    private String failedReason;

    private List<T> obproxyClusters;
}

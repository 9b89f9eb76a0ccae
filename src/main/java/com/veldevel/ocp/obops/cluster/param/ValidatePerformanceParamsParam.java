/*
 * At least one host, plus the parameter names and values to validate for them.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ValidatePerformanceParamsParam {

    @NotEmpty
    private List<Long> hostIds;

    private Map<String, String> parameters;
}

package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Server parameters (memory_limit, system_memory, cpu_count, datafile_size, log_disk_size) to check against the
 * hosts' resources.
 */
@Data
public class ValidatePerformanceParamsParam {

    @NotEmpty
    private List<Long> hostIds;

    private Map<String, String> parameters;
}

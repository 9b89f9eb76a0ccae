/*
 * Names the required owner and, optionally, one table for a manual statistics gathering task.
 */
package com.veldevel.ocp.obsdk.accessor.statsgather.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class StartManualStatsGatherTaskParam {

    @NotBlank
    private String owner;

    private String tableName;
}

package com.veldevel.ocp.obsdk.accessor.statsgather.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** What to gather statistics of by hand: one table of the schema (owner), or all its tables when none is named. */
@Data
public class StartManualStatsGatherTaskParam {

    @NotBlank
    private String owner;

    private String tableName;
}

package com.veldevel.ocp.stats.gather.params;

import jakarta.validation.constraints.NotEmpty;

import java.util.Map;

import lombok.Data;

/** Preference values to set for the tenant, or for one table of it when owner and tableName are given. */
@Data
public class UpdateStatsGatherPrefsParam {

    private String owner;

    private String tableName;

    /**
     * At least one entry is required; keys are preference names and values their new settings.
     */
    @NotEmpty
    private Map<String, String> prefs;
}

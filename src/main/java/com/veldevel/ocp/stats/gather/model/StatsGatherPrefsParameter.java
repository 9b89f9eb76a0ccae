package com.veldevel.ocp.stats.gather.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A gathering preference: its name, the tenant's value and the default. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StatsGatherPrefsParameter {

    private String name;

    private String value;

    private String defaultValue;
}

/*
 * Lombok data holder pairing a preference name with its current value and its default, with both
 * constructors generated.
 */
package com.veldevel.ocp.stats.gather.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StatsGatherPrefsParameter {

    private String name;

    private String value;

    private String defaultValue;
}

package com.veldevel.ocp.service.precheck.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A check of a pre-check scenario: its key within the scenario, its name and what it checks.
 */
@Data
@AllArgsConstructor
public class PreCheckItemParam {

    private String key;

    private String name;

    private String description;
}

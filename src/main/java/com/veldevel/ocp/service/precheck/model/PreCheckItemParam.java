package com.veldevel.ocp.service.precheck.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A check of a pre-check scenario. */
@Data
@AllArgsConstructor
public class PreCheckItemParam {

    private String key;

    private String name;

    private String description;
}

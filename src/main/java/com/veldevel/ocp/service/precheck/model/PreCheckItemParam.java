/*
 * Value holder for one check item: a key, a display name and a description, set together through
 * the all-arguments constructor.
 */
package com.veldevel.ocp.service.precheck.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PreCheckItemParam {

    private String key;

    private String name;

    private String description;
}

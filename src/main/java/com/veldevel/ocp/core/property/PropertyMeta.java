/*
 * Data holder for one setting: id, key, current value, default and description.
 */
package com.veldevel.ocp.core.property;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PropertyMeta {

    private Long id;

    private String key;

    private String value;

    private String defaultValue;

    private String description;
}

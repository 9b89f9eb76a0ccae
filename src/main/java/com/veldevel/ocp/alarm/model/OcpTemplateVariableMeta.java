/*
 * One template variable's category, name and description, as read from alarm-meta.json.
 */
package com.veldevel.ocp.alarm.model;

import lombok.Data;

@Data
public class OcpTemplateVariableMeta {

    private String category;

    private String name;

    private String description;
}

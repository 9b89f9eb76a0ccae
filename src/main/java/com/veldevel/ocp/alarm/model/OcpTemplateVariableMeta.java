package com.veldevel.ocp.alarm.model;

import lombok.Data;

/**
 * A variable alarm templates may use (${name}), in its category: AlarmRule, Message or AggregationMessage.
 */
@Data
public class OcpTemplateVariableMeta {

    private String category;

    private String name;

    private String description;
}

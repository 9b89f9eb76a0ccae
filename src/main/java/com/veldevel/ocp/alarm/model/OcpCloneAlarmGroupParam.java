/*
 * A name and description pair, with Lombok accessors.
 */
package com.veldevel.ocp.alarm.model;

import lombok.Data;

@Data
public class OcpCloneAlarmGroupParam {

    private String name;

    private String description;
}

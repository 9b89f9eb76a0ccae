/*
 * A level number with its name and description; the level is a primitive int, so it reads 0 when
 * unset.
 */
package com.veldevel.ocp.alarm.model;

import lombok.Data;

@Data
public class LogAlarmLevel {

    private int level;

    private String name;

    private String description;
}

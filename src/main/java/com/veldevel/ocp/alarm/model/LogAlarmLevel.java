package com.veldevel.ocp.alarm.model;

import lombok.Data;

/**
 * A level of log alarms: the alarm level it raises and the log keyword that marks it.
 */
@Data
public class LogAlarmLevel {

    private int level;

    private String name;

    private String description;
}

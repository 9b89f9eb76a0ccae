/*
 * Wraps a list of alarm target strings, with Lombok accessors.
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;

@Data
public class AlarmTargets {

    private List<String> alarmTargets;
}

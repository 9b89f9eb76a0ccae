/*
 * Holds alarm group ids together with alarm types; Lombok supplies the accessors.
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;

@Data
public class AlarmGroupsAlarmTypes {

    private List<Long> alarmGroupIds;

    private List<String> alarmTypes;
}

package com.veldevel.ocp.alarm.model;

import lombok.Data;

/** A count of alarms by what is set of the other fields. */
@Data
public class OcpAlarmOverviewSubTopInfo {

    private String appType;

    private String scope;

    private String alarmType;

    private String target;

    /**
     * Primitive long, so 0 rather than null when unset.
     */
    private long count;
}

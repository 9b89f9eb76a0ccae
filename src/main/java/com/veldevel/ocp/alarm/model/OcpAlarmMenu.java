package com.veldevel.ocp.alarm.model;

import lombok.Data;

/** Which alarm menus show. */
@Data
public class OcpAlarmMenu {

    private boolean channelEnabled;
}

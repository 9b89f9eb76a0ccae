/*
 * Holds one flag saying whether channels are enabled; it is primitive, so it defaults to false.
 */
package com.veldevel.ocp.alarm.model;

import lombok.Data;

@Data
public class OcpAlarmMenu {

    private boolean channelEnabled;
}

/*
 * A page of alarms: the contents plus a total count.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarms extends OcpContents<OcpAlarm> {}

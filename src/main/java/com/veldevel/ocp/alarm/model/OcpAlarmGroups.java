/*
 * A page of alarm groups: the contents plus a total count.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmGroups extends OcpContents<OcpAlarmGroup> {}

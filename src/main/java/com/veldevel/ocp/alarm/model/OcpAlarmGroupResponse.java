/*
 * Response envelope whose data is a single alarm group.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmGroupResponse extends OcpDataResponse<OcpAlarmGroup, OcpAlarmGroupResponse> {}

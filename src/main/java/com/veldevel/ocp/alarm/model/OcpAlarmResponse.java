/*
 * Response envelope whose data is a single alarm.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmResponse extends OcpDataResponse<OcpAlarm, OcpAlarmResponse> {}

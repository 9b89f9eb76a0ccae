/*
 * Response envelope whose data is a page of alarms.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmsResponse extends OcpDataResponse<OcpAlarms, OcpAlarmsResponse> {}

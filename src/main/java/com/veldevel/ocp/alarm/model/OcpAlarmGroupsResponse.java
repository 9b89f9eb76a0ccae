/*
 * Response envelope whose data is a page of alarm groups.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmGroupsResponse extends OcpDataResponse<OcpAlarmGroups, OcpAlarmGroupsResponse> {}

/*
 * Response envelope whose data is a single alarm filter, chained through data(...).
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmFilterResponse extends OcpDataResponse<OcpAlarmFilter, OcpAlarmFilterResponse> {}

/*
 * Response envelope whose data is a list of metric descriptions.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmMetricMetasResponse extends OcpDataResponse<OcpAlarmMetricMetas, OcpAlarmMetricMetasResponse> {}

/*
 * Response envelope whose data is a single metric description.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmMetricMetaResponse extends OcpDataResponse<OcpAlarmMetricMeta, OcpAlarmMetricMetaResponse> {}

/*
 * Response envelope whose data is a page of alarm rules.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmRulesResponse extends OcpDataResponse<OcpAlarmRules, OcpAlarmRulesResponse> {}

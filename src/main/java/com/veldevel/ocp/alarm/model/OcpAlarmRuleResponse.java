/*
 * Response envelope whose data is a single alarm rule.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmRuleResponse extends OcpDataResponse<OcpAlarmRule, OcpAlarmRuleResponse> {}

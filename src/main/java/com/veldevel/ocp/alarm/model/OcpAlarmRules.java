/*
 * A page of alarm rules: the contents plus a total count.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmRules extends OcpContents<OcpAlarmRule> {}

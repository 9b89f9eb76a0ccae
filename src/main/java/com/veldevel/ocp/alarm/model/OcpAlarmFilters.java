/*
 * A page of alarm filters: the listed contents plus a total count.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmFilters extends OcpContents<OcpAlarmFilter> {}

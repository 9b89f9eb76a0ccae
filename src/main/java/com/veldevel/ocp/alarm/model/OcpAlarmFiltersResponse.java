/*
 * Response envelope whose data is a page of alarm filters.
 */
package com.veldevel.ocp.alarm.model;

public class OcpAlarmFiltersResponse extends OcpDataResponse<OcpAlarmFilters, OcpAlarmFiltersResponse> {}

/*
 * Wraps an OcpSubscriptions list as the data of an OcpDataResponse typed to itself.
 */
package com.veldevel.ocp.alarm.model;

public class OcpSubscriptionsResponse extends OcpDataResponse<OcpSubscriptions, OcpSubscriptionsResponse> {}

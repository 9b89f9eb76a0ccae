/*
 * Wraps one OcpSubscription as the data of an OcpDataResponse typed to itself.
 */
package com.veldevel.ocp.alarm.model;

public class OcpSubscriptionResponse extends OcpDataResponse<OcpSubscription, OcpSubscriptionResponse> {}

/*
 * Wraps the test notification result as the data of an OcpDataResponse typed to itself.
 */
package com.veldevel.ocp.alarm.model;

public class OcpTestNotificationResponse extends OcpDataResponse<OcpTestNotification, OcpTestNotificationResponse> {}

/*
 * Wraps one OcpNotification as the data of an OcpDataResponse typed to itself.
 */
package com.veldevel.ocp.alarm.model;

public class OcpNotificationResponse extends OcpDataResponse<OcpNotification, OcpNotificationResponse> {}

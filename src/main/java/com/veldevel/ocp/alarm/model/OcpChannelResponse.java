/*
 * Response envelope whose data is a single notification channel.
 */
package com.veldevel.ocp.alarm.model;

public class OcpChannelResponse extends OcpDataResponse<OcpChannel, OcpChannelResponse> {}

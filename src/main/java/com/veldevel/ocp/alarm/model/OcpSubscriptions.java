/*
 * Holds subscriptions in the OcpContents shape, a contents list with a total count.
 */
package com.veldevel.ocp.alarm.model;

public class OcpSubscriptions extends OcpContents<OcpSubscription> {}

/*
 * Implements OcpObErrorCodeService without declaring any members of its own.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.OcpObErrorCodeService;

public class OcpObErrorCodeServiceImpl implements OcpObErrorCodeService {}

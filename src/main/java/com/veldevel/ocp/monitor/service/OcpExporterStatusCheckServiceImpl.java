/*
 * Implements the exporter status-check facade and adds no methods of its own.
 */
package com.veldevel.ocp.monitor.service;

import com.veldevel.ocp.service.facade.OcpExporterStatusCheckService;

public class OcpExporterStatusCheckServiceImpl implements OcpExporterStatusCheckService {}

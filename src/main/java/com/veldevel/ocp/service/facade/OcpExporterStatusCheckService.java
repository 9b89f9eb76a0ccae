package com.veldevel.ocp.service.facade;

/** Checks the exporters' status; nothing asks it yet. */
public interface OcpExporterStatusCheckService {}

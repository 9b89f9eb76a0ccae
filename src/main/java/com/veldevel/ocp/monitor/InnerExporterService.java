package com.veldevel.ocp.monitor;

/** An exporter inside this server; nothing reads it yet. */
public interface InnerExporterService {}

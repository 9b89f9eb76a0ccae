package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.ocp.monitor.InnerExporterService;

/** The exporter of the backup storages' state. */
public class StorageExporterServiceImpl implements InnerExporterService {}

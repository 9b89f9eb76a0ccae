/*
 * An InnerExporterService implementation declaring no fields or methods of its own.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.ocp.monitor.InnerExporterService;

public class StorageExporterServiceImpl implements InnerExporterService {}

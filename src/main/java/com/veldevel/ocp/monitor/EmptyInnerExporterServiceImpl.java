package com.veldevel.ocp.monitor;

/** The oas environment exports no inner storage metrics. */
public class EmptyInnerExporterServiceImpl implements InnerExporterService {
}

package com.veldevel.ocp.obops.parameter;

/** The clusters' parameters as the perf module reads them; nothing reads them yet. */
public interface ObParameterService {}

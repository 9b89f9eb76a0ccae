package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.obops.parameter.ObParameterService;

/** The oas environment keeps no parameter service. */
public class EmptyObParameterServiceImpl implements ObParameterService {
}

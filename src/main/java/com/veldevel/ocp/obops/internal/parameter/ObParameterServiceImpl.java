package com.veldevel.ocp.obops.internal.parameter;

import com.veldevel.ocp.obops.parameter.ObParameterService;

/**
 * Has no members of its own; nothing is overridden here.
 */
public class ObParameterServiceImpl implements ObParameterService {}

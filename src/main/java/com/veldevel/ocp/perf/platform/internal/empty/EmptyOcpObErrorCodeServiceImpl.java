package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.alarm.OcpObErrorCodeService;

/** The oas environment keeps no error codes. */
public class EmptyOcpObErrorCodeServiceImpl implements OcpObErrorCodeService {
}

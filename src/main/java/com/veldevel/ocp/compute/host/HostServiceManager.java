package com.veldevel.ocp.compute.host;

import org.springframework.stereotype.Component;

/** Holder of the services deployed on hosts; ComputeController injects it but calls nothing on it yet. */
@Component
public class HostServiceManager {
}

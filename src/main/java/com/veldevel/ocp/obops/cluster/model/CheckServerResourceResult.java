package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;

/**
 * Whether a host has the resources a server asks for.
 */
@Data
public class CheckServerResourceResult {
}

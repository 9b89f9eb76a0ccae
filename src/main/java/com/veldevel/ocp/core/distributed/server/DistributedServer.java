package com.veldevel.ocp.core.distributed.server;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A server of the platform; its id is its address, host:port. */
@Data
@AllArgsConstructor
public class DistributedServer {

    private String id;
}
